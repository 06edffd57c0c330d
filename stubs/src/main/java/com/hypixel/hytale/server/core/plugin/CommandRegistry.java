// Stand-in for the game server's command registry: commands by name.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Map;
import java.util.TreeMap;

public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new TreeMap<>();

    public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

    public AbstractPlayerCommand get(String name) { return commands.get(name); }

    public Map<String, AbstractPlayerCommand> getCommands() { return commands; }
}
