// Stand-in for the HyUI page library (no registry serves it): an element style.
package au.ellie.hyui.builders;

public class HyUIStyle {
    private String textColor;

    public HyUIStyle setTextColor(String color) { this.textColor = color; return this; }

    public String getTextColor() { return textColor; }
}
