package com.NordeVo.PhosphorTech;

import com.hypixel.hytale.server.core.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The server stand-in with the plugin loaded, driven by console lines; keeps what it printed. */
final class ServerHarness {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final StandInServer server = new StandInServer(new PrintStream(buffer, true, StandardCharsets.UTF_8));

    ServerHarness() throws Exception { server.start(); }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        int from = buffer.size();
        for (String line : lines) server.handle(line);
        return buffer.toString(StandardCharsets.UTF_8).substring(from);
    }
}
