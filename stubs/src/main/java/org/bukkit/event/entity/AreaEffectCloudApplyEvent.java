// Stand-in for Paper's org.bukkit.event.entity.AreaEffectCloudApplyEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A lingering cloud applies its effects to {@code getAffectedEntities()}. */
public class AreaEffectCloudApplyEvent extends EntityEvent implements Cancellable {

    private final List<LivingEntity> affectedEntities;
    private boolean cancelled;

    public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affectedEntities) {
        super(cloud);
        this.affectedEntities = affectedEntities;
    }

    public List<LivingEntity> getAffectedEntities() {
        return affectedEntities;
    }

    @Override
    public AreaEffectCloud getEntity() {
        return (AreaEffectCloud) super.getEntity();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
