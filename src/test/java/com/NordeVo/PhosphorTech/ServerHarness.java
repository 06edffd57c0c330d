package com.NordeVo.PhosphorTech;

import com.hypixel.hytale.server.core.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server stand-in with the plugin loaded, driven by console lines; keeps what it printed. The
 * host's registries are static, so there is one server a JVM, and each test class has a JVM.
 */
final class ServerHarness {
    private static ServerHarness instance;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final StandInServer server = new StandInServer(new PrintStream(buffer, true, StandardCharsets.UTF_8));

    private ServerHarness() throws Exception { server.start(); }

    static synchronized ServerHarness get() throws Exception {
        if (instance == null) instance = new ServerHarness();
        return instance;
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        int from = buffer.size();
        for (String line : lines) server.handle(line);
        return buffer.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** The position of the first entity whose line contains the text, or null. */
    double[] entityPos(String text) {
        for (String line : run("entities").split("\n")) {
            if (!line.contains(text)) continue;
            Matcher m = POS.matcher(line);
            if (m.find()) return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
        }
        return null;
    }

    private static final Pattern POS = Pattern.compile("pos=\\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)");
}
