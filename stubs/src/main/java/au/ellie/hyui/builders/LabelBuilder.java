// Stand-in for the HyUI page library (no registry serves it): a text element of an open page.
package au.ellie.hyui.builders;

public class LabelBuilder {
    private String text;

    LabelBuilder(String text) { this.text = text; }

    public LabelBuilder withText(String text) { this.text = text; return this; }

    public LabelBuilder withStyle(HyUIStyle style) { return this; }

    public String getText() { return text; }
}
