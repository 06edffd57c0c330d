// Stand-in for the game server's optional command argument with a default value.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgType;

public class DefaultArg<T> {
    private final String name;
    private final ArgType<T> type;
    private final T defaultValue;

    public DefaultArg(String name, ArgType<T> type, T defaultValue) { this.name = name; this.type = type; this.defaultValue = defaultValue; }

    public String getName() { return name; }
    public ArgType<T> getType() { return type; }
    public T getDefaultValue() { return defaultValue; }
}
