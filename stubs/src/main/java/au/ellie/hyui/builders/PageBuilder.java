// Stand-in for the HyUI page library (no registry serves it): builds a page from HTML with listeners on element ids, and opens it for a player.
package au.ellie.hyui.builders;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class PageBuilder {
    private final PlayerRef player;
    private String html = "";
    private CustomPageLifetime lifetime = CustomPageLifetime.CanDismiss;
    final Map<String, BiConsumer<Object, EventContext>> listeners = new LinkedHashMap<>();
    BiConsumer<HyUIPage, Boolean> onDismiss;

    private PageBuilder(PlayerRef player) { this.player = player; }

    public static PageBuilder pageForPlayer(PlayerRef player) { return new PageBuilder(player); }

    public PageBuilder fromHtml(String html) { this.html = html; return this; }

    public PageBuilder withLifetime(CustomPageLifetime lifetime) { this.lifetime = lifetime; return this; }

    public PageBuilder addEventListener(String elementId, CustomUIEventBindingType type, BiConsumer<Object, EventContext> listener) {
        listeners.put(elementId, listener);
        return this;
    }

    public PageBuilder onDismiss(BiConsumer<HyUIPage, Boolean> listener) { this.onDismiss = listener; return this; }

    /** Opens the page as the player's current page, replacing (and dismissing) the one open before. */
    public HyUIPage open(Store<EntityStore> store) {
        HyUIPage page = new HyUIPage(player, html, this);
        HyUIPage.open(page);
        var ref = player.getReference();
        ref.getStore().getComponent(ref, Player.getComponentType()).show("[page] opened: " + page.render().lines().findFirst().orElse(""));
        return page;
    }
}
