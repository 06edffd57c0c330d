// Stand-in for the game server's command argument type: parses one word.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public class ArgType<T> {
    private final String name;
    private final Function<String, T> parser;

    public ArgType(String name, Function<String, T> parser) { this.name = name; this.parser = parser; }

    public T parse(String word) {
        try { return parser.apply(word); }
        catch (RuntimeException e) { throw new IllegalArgumentException("'" + word + "' is not a " + name); }
    }
}
