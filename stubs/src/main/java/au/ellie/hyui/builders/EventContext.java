// Stand-in for the HyUI page library (no registry serves it): what a listener gets when an element's event fires.
package au.ellie.hyui.builders;

import java.util.Optional;

public class EventContext {
    private final HyUIPage page;

    EventContext(HyUIPage page) { this.page = page; }

    /** The page, while it is still open. */
    public Optional<HyUIPage> getPage() { return page.isOpen() ? Optional.of(page) : Optional.empty(); }
}
