// Stand-in for Paper's org.bukkit.entity.TextDisplay: only the members NorsaRia calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** A display that shows text. */
public interface TextDisplay extends Display {

    /** Text alignment. */
    enum TextAlignment {
        CENTER,
        LEFT,
        RIGHT
    }

    void text(Component text);

    void setAlignment(TextAlignment alignment);

    void setBackgroundColor(Color color);

    void setDefaultBackground(boolean defaultBackground);

    void setShadowed(boolean shadowed);

    void setSeeThrough(boolean seeThrough);

    void setLineWidth(int width);
}
