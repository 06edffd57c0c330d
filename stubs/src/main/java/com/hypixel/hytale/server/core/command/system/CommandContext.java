// Stand-in for the game server's context of a running command: its parsed arguments and its sender.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

public class CommandContext {
    private final PlayerRef sender;
    private final Map<DefaultArg<?>, Object> values;

    public CommandContext(PlayerRef sender, Map<DefaultArg<?>, Object> values) { this.sender = sender; this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(DefaultArg<T> arg) { return values.containsKey(arg) ? (T) values.get(arg) : arg.getDefaultValue(); }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
