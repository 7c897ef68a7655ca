// Stand-in for Paper's org.bukkit.entity.Mannequin: only the members NorsaRia calls.
package org.bukkit.entity;

import java.util.Set;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

/** A player-shaped entity. */
public interface Mannequin extends LivingEntity {

    /** The poses a mannequin can take. */
    static Set<Pose> validPoses() {
        return Set.of(Pose.STANDING, Pose.SNEAKING, Pose.SWIMMING, Pose.SLEEPING, Pose.FALL_FLYING);
    }

    void setProfile(ResolvableProfile profile);

    void setImmovable(boolean immovable);

    void setDescription(Component description);

    void setPose(Pose pose, boolean fixed);
}
