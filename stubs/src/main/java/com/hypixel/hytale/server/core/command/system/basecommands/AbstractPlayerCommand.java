// Stand-in for the game server's command run by a player in a world. Positional words fill its default arguments in the
// order they were declared.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private final List<DefaultArg<?>> args = new ArrayList<>();
    private GameMode permissionGroup;
    private String permission;

    protected AbstractPlayerCommand(String name, String description) { this.name = name; this.description = description; }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getPermission() { return permission; }

    protected void setPermissionGroup(GameMode group) { this.permissionGroup = group; }

    protected void requirePermission(String permission) { this.permission = permission; }

    protected <T> DefaultArg<T> withDefaultArg(String name, String description, ArgType<T> type, T defaultValue, String defaultDescription) {
        DefaultArg<T> arg = new DefaultArg<>(name, type, defaultValue);
        args.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);

    /** Checks the sender may run it, parses the words, and runs it on the world thread. */
    public void run(PlayerRef sender, Set<String> permissions, String[] words, World world) {
        Ref<EntityStore> ref = sender.getReference();
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        if ((permissionGroup != null && player.getGameMode() != permissionGroup)
                || (permission != null && !permissions.contains(permission))) {
            sender.sendMessage(Message.raw("You do not have permission to run /" + name + "."));
            return;
        }
        if (words.length > args.size()) {
            sender.sendMessage(Message.raw("Too many arguments for /" + name + " (at most " + args.size() + ")."));
            return;
        }
        Map<DefaultArg<?>, Object> values = new HashMap<>();
        try {
            for (int i = 0; i < words.length; i++) values.put(args.get(i), args.get(i).getType().parse(words[i]));
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Message.raw(e.getMessage()));
            return;
        }
        execute(new CommandContext(sender, values), ref.getStore(), ref, sender, world);
    }
}
