// Stand-in for Paper's org.bukkit.entity.Display: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/** A display entity. */
public interface Display extends Entity {

    /** How a display turns towards the viewer. */
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /** Block and sky light levels a display is drawn with. */
    record Brightness(int blockLight, int skyLight) {
    }

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setViewRange(float range);

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    void setGlowColorOverride(Color color);
}
