// Stand-in for the HyUI page library (no registry serves it): an open page. Its text is the HTML's text with each element's current label text; an
// element's event is fired by id. One page is open per player.
package au.ellie.hyui.builders;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyUIPage {
    private static final Map<PlayerRef, HyUIPage> OPEN = new ConcurrentHashMap<>();
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)[^>]*\\sid=\"([^\"]+)\"[^>]*>(.*?)</\\1>", Pattern.DOTALL);

    private final PlayerRef player;
    private final String html;
    private final PageBuilder builder;
    private final Map<String, LabelBuilder> elements = new LinkedHashMap<>();
    private volatile boolean open = true;

    HyUIPage(PlayerRef player, String html, PageBuilder builder) {
        this.player = player;
        this.html = html;
        this.builder = builder;
        Matcher m = ELEMENT.matcher(html);
        while (m.find()) elements.put(m.group(2), new LabelBuilder(plain(m.group(3))));
    }

    static void open(HyUIPage page) {
        HyUIPage old = OPEN.put(page.player, page);
        if (old != null && old != page) old.dismiss(false);
    }

    /** The player's open page, if any. */
    public static Optional<HyUIPage> openPageOf(PlayerRef player) { return Optional.ofNullable(OPEN.get(player)); }

    public boolean isOpen() { return open; }

    public <T> Optional<T> getById(String id, Class<T> type) {
        LabelBuilder lb = elements.get(id);
        return lb != null && type.isInstance(lb) ? Optional.of(type.cast(lb)) : Optional.empty();
    }

    /** Sends the changed labels to the client; the stand-in's page shows them when printed. */
    public void updatePage(boolean rebuild) {}

    public void close() {
        if (!open) return;
        open = false;
        OPEN.remove(player, this);
    }

    /** The player dismissed the page (or another page replaced it). */
    public void dismiss(boolean byPlayer) {
        if (!open) return;
        close();
        if (builder.onDismiss != null) builder.onDismiss.accept(this, byPlayer);
    }

    /** Fires the element's event; false when no listener is bound to that id. */
    public boolean fire(String elementId) {
        var listener = builder.listeners.get(elementId);
        if (listener == null) return false;
        listener.accept(null, new EventContext(this));
        return true;
    }

    /** The page's text: each element with an id shows its current text, buttons as [id]. */
    public String render() {
        StringBuilder out = new StringBuilder();
        Matcher m = ELEMENT.matcher(html);
        int last = 0;
        while (m.find()) {
            out.append(plain(html.substring(last, m.start())));
            String id = m.group(2);
            String text = elements.get(id).getText();
            out.append(builder.listeners.containsKey(id) ? " [" + id + ": " + text + "] " : " " + text + " ");
            last = m.end();
        }
        out.append(plain(html.substring(last)));
        return out.toString().replaceAll("[ \\t]+", " ").replaceAll("\\s*\n\\s*", "\n").trim();
    }

    private static String plain(String html) {
        return html.replaceAll("(?s)<style>.*?</style>", "").replaceAll("(?s)<!--.*?-->", "")
                .replaceAll("<[^>]+>", "\n").replace("&#9654;", "▶").replace("&amp;", "&").trim();
    }
}
