// Stand-in for the game server's player entity component: game mode, mount, chat, and the page manager.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.function.Consumer;

public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private final String name;
    private final Consumer<String> out;
    private final PageManager pageManager = new PageManager();
    private GameMode gameMode = GameMode.Creative;
    private int mountEntityId;

    public Player(String name, Consumer<String> out) { this.name = name; this.out = out; }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public String getName() { return name; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public int getMountEntityId() { return mountEntityId; }
    public void setMountEntityId(int id) { this.mountEntityId = id; }
    public PageManager getPageManager() { return pageManager; }

    public void sendMessage(Message message) { out.accept("[chat] " + message.getRawText()); }

    /** Shows a line on the player's screen (the stand-in prints it). */
    public void show(String text) { out.accept(text); }

    /** What the client has open: a page kind with its windows. */
    public class PageManager {
        private Page page = Page.None;
        private List<Window> windows = List.of();

        public boolean setPageWithWindows(Ref<EntityStore> ref, Store<EntityStore> store, Page page, boolean canClose, Window... windows) {
            this.page = page;
            this.windows = List.of(windows);
            out.accept("[window] opened " + page + ": " + describeWindows());
            return true;
        }

        public Page getPage() { return page; }
        public List<Window> getWindows() { return windows; }

        public void close() {
            for (Window w : windows) w.close();
            page = Page.None;
            windows = List.of();
        }

        public String describeWindows() {
            StringBuilder sb = new StringBuilder();
            for (Window w : windows) sb.append(sb.isEmpty() ? "" : "; ").append(w.describe());
            return sb.toString();
        }
    }

    @Override
    public Player clone() { return this; }
}
