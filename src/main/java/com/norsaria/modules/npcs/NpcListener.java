/*
 * Handles events for NPC entities. Clicks are cancelled at LOWEST priority. They then pass through
 * a per-player cooldown into click, which plays feedback and either previews a crate or runs the
 * NPC's actions and crate. Other handlers cancel damage, leashing, knockback, explosion priming,
 * combustion and transformation for any entity that carries the NPC tag. Chunk loads respawn
 * stored NPCs that lie in the loaded chunk. Entity loads remove tagged entities that no NPC
 * tracks. The lastClick map is the only state here: click writes it and quitting clears it.
 */
package com.norsaria.modules.npcs;

import com.norsaria.util.Fx;

import io.papermc.paper.event.entity.EntityKnockbackEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Interaction and lifecycle events for NPC entities. Interaction events on NPC
 * entities are cancelled.
 */
final class NpcListener implements Listener {

    private final NpcModule module;
    /**
     * Holds the time of each player's last accepted click in epoch milliseconds, keyed by player
     * UUID.
     */
    private final Map<UUID, Long> lastClick = new HashMap<>();

    NpcListener(NpcModule module) {
        this.module = module;
    }

    /** Right click fires two events (main hand, off hand); only the main hand acts. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onRightClick(PlayerInteractEntityEvent event) {
        Npc npc = this.module.manager().byEntity(event.getRightClicked());
        if (npc == null) {
            return;
        }
        // Cancels before the hand check, so the off-hand event is suppressed as well, not just
        // ignored.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        click(event.getPlayer(), npc, true);
    }

    /** Armor stands fire PlayerInteractAtEntityEvent instead of the generic one. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onRightClickAt(PlayerInteractAtEntityEvent event) {
        Npc npc = this.module.manager().byEntity(event.getRightClicked());
        if (npc == null) {
            return;
        }
        event.setCancelled(true);
        // Only armor stands click here. Other entities are clicked through onRightClick, so one
        // right click acts once.
        if (event.getRightClicked() instanceof ArmorStand && event.getHand() == EquipmentSlot.HAND) {
            click(event.getPlayer(), npc, true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        if (this.module.manager().isTagged(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /** Left click, caught before the attack is processed. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLeftClick(PrePlayerAttackEntityEvent event) {
        Npc npc = this.module.manager().byEntity(event.getAttacked());
        if (npc == null) {
            return;
        }
        event.setCancelled(true);
        click(event.getPlayer(), npc, false);
    }

    private void click(Player player, Npc npc, boolean right) {
        long now = System.currentTimeMillis();
        Long last = this.lastClick.get(player.getUniqueId());
        // Default window is 600 ms. Rejected clicks do not update the timestamp: after a click at
        // t=1000, a click at t=1400 is dropped (400 < 600) and one at t=1650 is accepted (650).
        if (last != null && now - last < this.module.config().getLong("click.cooldown-ms", 600)) {
            return;
        }
        this.lastClick.put(player.getUniqueId(), now);

        // Feedback plays for every accepted click, before any action or crate logic.
        feedback(npc);

        String crate = npc.crateId();
        // On a left click, a crate NPC only previews its crate and never runs its actions. A plain
        // NPC runs its actions unless click.left-click-runs-actions is false.
        if (!right) {
            if (crate != null) {
                this.module.actions().preview(player, crate);
            } else if (this.module.config().getBoolean("click.left-click-runs-actions", true)) {
                this.module.actions().runAll(player, npc);
            }
            return;
        }

        this.module.actions().runAll(player, npc);
        // Only the explicit crate field opens here; a [crate] action line already ran above.
        if (npc.hasCrate()) {
            this.module.actions().openCrate(player, npc, npc.crate);
        }
    }

    /** Particle burst, sound, a nod and an arm swing. */
    private void feedback(Npc npc) {
        if (!npc.isSpawned()) {
            return;
        }
        // Effects play 1.2 blocks above the entity's location. HAPPY_VILLAGER is passed as the
        // fallback particle for the click.particle setting.
        Location chest = npc.entity.getLocation().add(0, 1.2, 0);
        Fx.burst(chest, Fx.particle(this.module.config().getString("click.particle"),
                Particle.HAPPY_VILLAGER),
                this.module.config().getInt("click.particle-count", 12), 0.12);
        Sfx.of(this.module.config(), "sounds.click").play(chest);
        if (this.module.config().getBoolean("click.nod", true)) {
            // Sets the nod counter back to 10 ticks even if a nod is already playing.
            npc.nodTicks = 10;
        }
        if (this.module.config().getBoolean("click.swing-arm", true)) {
            npc.entity.swingMainHand();
        }
    }

    // NPCs are invulnerable and immovable.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Uses the tag check rather than the NPC lookup, so tagged entities that no NPC tracks are
        // also protected.
        if (this.module.manager().isTagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeash(PlayerLeashEntityEvent event) {
        if (this.module.manager().isTagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityKnockbackEvent event) {
        if (this.module.manager().isTagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * This handler and onRightClick are the only handlers here without ignoreCancelled, so they
     * still run after another plugin has cancelled the event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onExplode(ExplosionPrimeEvent event) {
        if (this.module.manager().isTagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        if (this.module.manager().isTagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (this.module.manager().isTagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Respawns stored NPCs whose location lies in a freshly loaded chunk. The work runs
     * on the next tick, and only while the module is still enabled.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        // Block coordinates shift right by 4 to get the chunk coordinate, which floors for
        // negatives. For example, block x -37 gives -3, the chunk covering -48 to -33. Worlds are
        // compared by reference.
        List<Npc> inChunk = this.module.storage().all().stream().filter(npc -> {
            Location loc = npc.location();
            return loc != null && loc.getWorld() == chunk.getWorld()
                    && loc.getBlockX() >> 4 == chunk.getX()
                    && loc.getBlockZ() >> 4 == chunk.getZ();
        }).toList();
        if (inChunk.isEmpty()) {
            return;
        }
        // Spawning waits one tick. The enabled check covers a module disabled in between, and the
        // isSpawned check skips NPCs that are already present.
        Bukkit.getScheduler().runTask(this.module.plugin(), () -> {
            if (!this.module.isEnabled()) {
                return;
            }
            for (Npc npc : inChunk) {
                if (!npc.isSpawned()) {
                    this.module.manager().spawn(npc);
                }
            }
        });
    }

    /**
     * Removes tagged NPC entities that no current NPC tracks, so leftovers do not
     * double up with the NPCs spawned this session.
     */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // An entity counts as a leftover when it carries the NPC tag but is not tracked.
        for (Entity entity : event.getEntities()) {
            if (this.module.manager().isTagged(entity) && !this.module.manager().isTracked(entity)) {
                entity.remove();
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry keeps the map from growing with players who have left. A rejoining
        // player starts with no cooldown.
        this.lastClick.remove(event.getPlayer().getUniqueId());
    }
}
