// Stand-in for the game server's command argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    private ArgTypes() {}

    public static final ArgType<String> STRING = new ArgType<>("string", s -> s);
    public static final ArgType<Integer> INTEGER = new ArgType<>("integer", Integer::parseInt);
    public static final ArgType<Boolean> BOOLEAN = new ArgType<>("boolean", s -> {
        if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException();
        return Boolean.parseBoolean(s);
    });
}
