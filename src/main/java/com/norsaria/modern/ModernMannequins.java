/*
 * Spawns and poses Paper Mannequin entities for the MannequinBridge interface. spawn runs the
 * caller's setup first and then applies skin, immobility, description and pose. pose and poses
 * both check against Mannequin.validPoses, and profile turns a stored skin string into a profile.
 */
package com.norsaria.modern;

import com.norsaria.compat.MannequinBridge;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;

/** Mannequin entity support. */
public final class ModernMannequins implements MannequinBridge {

    @Override
    public LivingEntity spawn(Location location, Consumer<LivingEntity> setup, String skin,
            net.kyori.adventure.text.Component description, Pose pose) {
        // The setup consumer and the settings below run in the spawn callback, before the entity
        // is added to the world.
        return location.getWorld().spawn(location, Mannequin.class, m -> {
            setup.accept(m);
            if (skin != null && !skin.isEmpty()) {
                m.setProfile(profile(skin));
            }
            m.setImmovable(true);
            m.setDescription(description);
            // STANDING is left alone, and a pose outside validPoses is ignored rather than set.
            if (pose != Pose.STANDING && Mannequin.validPoses().contains(pose)) {
                m.setPose(pose, true);
            }
        });
    }

    @Override
    public boolean isMannequin(Entity entity) {
        return entity instanceof Mannequin;
    }

    @Override
    public boolean pose(Entity entity, Pose pose) {
        // Returns false and changes nothing when the entity is not a mannequin or the pose is not
        // valid for one.
        if (entity instanceof Mannequin m && Mannequin.validPoses().contains(pose)) {
            m.setPose(pose, true);
            return true;
        }
        return false;
    }

    @Override
    public Set<Pose> poses() {
        return Set.copyOf(Mannequin.validPoses());
    }

    private static ResolvableProfile profile(String skin) {
        // A stored skin is either a texture value or a player name.
        if (skin.length() > 40) { // texture value, not a name
            // The UUID is derived from the texture string, so the same texture always gets the
            // same UUID.
            return ResolvableProfile.resolvableProfile()
                    .uuid(UUID.nameUUIDFromBytes(skin.getBytes()))
                    .addProperty(new com.destroystokyo.paper.profile.ProfileProperty(
                            "textures", skin))
                    .build();
        }
        return ResolvableProfile.resolvableProfile().name(skin).build();
    }
}
