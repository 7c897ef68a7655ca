package com.norsaria.modules.regions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit listener that enforces region protection. Player actions are checked through
 * {@link RegionsModule#allowed} and notify the player on a deny; actions without a player
 * are checked against the region flags alone.
 *
 * Coverage:
 * <ul>
 *   <li>build / break / place: blocks, signs, buckets, item frames, armor stands, minecarts</li>
 *   <li>sleeping, dropping, picking up, eating (anti-grief), chorus-fruit teleport</li>
 *   <li>combat (PvP, animal/mob damage), fall damage, invincibility, keep-inventory on death</li>
 *   <li>mobs (spawning, griefing crops), explosions, fire/lava/water/leaf/ice/snow, pistons,
 *       sculk spread, dispenser/hopper transfer, portal creation</li>
 * </ul>
 */
final class ProtectionListener implements Listener {

    private final RegionsModule module;
    private final RegionManager manager;

    ProtectionListener(RegionsModule module, RegionManager manager) {
        this.module = module;
        this.manager = manager;
    }

    /** True (and notifies the player) when the actor's flag check at the location denies. */
    private boolean denied(Player player, Location at, RegionFlag flag) {
        // Notifies the player only when the check denies, and returns true in exactly that case.
        if (module.allowed(at, flag, player)) return false;
        module.notifyDenied(player, flag);
        return true;
    }

    /** Convenience: region-only check (no player) via the manager. */
    private boolean allowed(Location at, RegionFlag flag) {
        return manager.test(at, flag);
    }

    private boolean allowed(Block block, RegionFlag flag) {
        return manager.test(block.getWorld(), block.getX(), block.getY(), block.getZ(), flag);
    }

    /** Resolves who "caused" an entity event (projectile shooters, primed TNT, cloud sources). */
    private static Player playerSource(Entity damager) {
        // Returns null when no player can be tied to the entity, and callers then fall back to
        // region-only checks.
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player p) return p;
        if (damager instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Player p) return p;
        return null;
    }

    /** Resolves a non-player attacker (mob) for mob-damage protection. */
    private static LivingEntity mobSource(Entity damager) {
        // A player attacker, directly or through an arrow, is never treated as a mob, so that
        // damage stays under PvP.
        if (damager instanceof Player) return null;
        if (damager instanceof LivingEntity le) return le;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof LivingEntity le
            && !(le instanceof Player)) return le;
        return null;
    }

    // ---- build / break / place ----

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (denied(e.getPlayer(), e.getBlock().getLocation(), RegionFlag.BLOCK_BREAK)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (denied(e.getPlayer(), e.getBlockPlaced().getLocation(), RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent e) {
        if (denied(e.getPlayer(), e.getBlock().getLocation(), RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent e) {
        if (denied(e.getPlayer(), e.getBlockClicked().getLocation(), RegionFlag.BLOCK_BREAK)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        if (denied(e.getPlayer(), e.getBlock().getLocation(), RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent e) {
        Player p = e.getPlayer();
        if (p != null && denied(p, e.getBlock().getLocation(), RegionFlag.BLOCK_PLACE)) {
            e.setCancelled(true);
            return;
        }
        // Bonemeal may only grow blocks outside the clicked block's own regions where block-place is allowed.
        if (manager.isUsed(RegionFlag.BLOCK_PLACE)
            && manager.hasRegions(e.getBlock().getWorld())) {
            Set<Region> origin = manager.setAt(e.getBlock().getLocation());
            // Bonemeal growth inside the clicked block's exact region set is always kept. Other
            // grown blocks are kept only if block-place is allowed there for the player, and the
            // player may be null for dispenser bonemeal. For example, a sapling in {A} growing
            // leaves into {A,B} keeps them only if {A,B} allows block-place.
            e.getBlocks().removeIf(state -> !manager.setAt(state.getLocation()).equals(origin)
                && !module.allowed(state.getLocation(), RegionFlag.BLOCK_PLACE, p));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent e) {
        // Only player-placed frames/paintings are checked; placement without a player passes through.
        if (e.getPlayer() == null) return;
        if (denied(e.getPlayer(), e.getEntity().getLocation(), RegionFlag.BLOCK_PLACE)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent e) {
        Location at = e.getEntity().getLocation();
        if (e instanceof HangingBreakByEntityEvent be) {
            Player p = playerSource(be.getRemover());
            if (p != null) {
                // A player-caused removal is decided by the player's check alone, so the explosion
                // cause below is not consulted.
                if (denied(p, at, RegionFlag.BLOCK_BREAK)) e.setCancelled(true);
                return;
            }
            // Projectiles (arrows) breaking a frame are the same grief as a player, so a
            // non-allowing region blocks them too.
            if (be.getRemover() instanceof Projectile && !allowed(at, RegionFlag.BLOCK_BREAK)) {
                e.setCancelled(true);
                return;
            }
        }
        // Explosion removals, whether or not an entity caused them, fall under the explosions
        // flag.
        if (e.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION && !allowed(at, RegionFlag.EXPLOSIONS)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        // Vehicles use their own placement flag, and any other placed entity counts as
        // block-place.
        RegionFlag flag = e.getEntity() instanceof Vehicle ? RegionFlag.VEHICLE_PLACE : RegionFlag.BLOCK_PLACE;
        if (denied(p, e.getBlock().getLocation(), flag)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent e) {
        Player p = playerSource(e.getAttacker());
        if (p != null && denied(p, e.getVehicle().getLocation(), RegionFlag.VEHICLE_DESTROY)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent e) {
        Entity entity = e.getEntity();
        Block block = e.getBlock();

        // Farmland trampling always consults its dedicated crop-trample flag.
        if (block.getType() == Material.FARMLAND && e.getTo() == Material.DIRT) {
            if (entity instanceof Player p) {
                if (denied(p, block.getLocation(), RegionFlag.CROP_TRAMPLE)) e.setCancelled(true);
            } else if (!allowed(block, RegionFlag.CROP_TRAMPLE)) {
                e.setCancelled(true);
            }
            return;
        }

        // Other block changes by a player count as block-place.
        if (entity instanceof Player p) {
            if (denied(p, block.getLocation(), RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
        } else if (entity instanceof Projectile) {
            // Projectile block changes count as breaking, attributed to the shooter when it is a player.
            Player shooter = playerSource(entity);
            if (shooter != null) {
                if (denied(shooter, block.getLocation(), RegionFlag.BLOCK_BREAK)) e.setCancelled(true);
            } else if (!allowed(block, RegionFlag.BLOCK_BREAK)) {
                e.setCancelled(true);
            }
        } else if (!(entity instanceof FallingBlock) && entity instanceof LivingEntity) {
            if (!allowed(block, RegionFlag.MOB_GRIEF)) e.setCancelled(true);
        }
    }

    // ---- pistons ----

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent e) {
        if (pistonBlocked(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent e) {
        if (pistonBlocked(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    /**
     * A piston move is cancelled when a moved block, or the spot it lands on, lies in other
     * regions than the piston and there block-place or block-break is denied. Same-region
     * movement is always permitted.
     */
    private boolean pistonBlocked(Block piston, List<Block> blocks, BlockFace dir) {
        // Returns early when neither flag is used anywhere or the world has no regions, so those
        // pistons skip the per-block lookups.
        if (!manager.isUsed(RegionFlag.BLOCK_PLACE) && !manager.isUsed(RegionFlag.BLOCK_BREAK)) return false;
        if (!manager.hasRegions(piston.getWorld())) return false;
        Set<Region> origin = manager.setAt(piston.getLocation());
        for (Block b : blocks) {
            // Block lands at b.getRelative(dir).
            Block dest = b.getRelative(dir);
            for (Block check : new Block[]{b, dest}) {
                // Both the moved block and the block it lands on are checked. The region sets are
                // compared as whole sets, so moving from {A} to {A,B} counts as crossing. Crossing
                // is blocked if either place or break is denied at that block.
                if (!manager.setAt(check.getLocation()).equals(origin)
                    && (!allowed(check, RegionFlag.BLOCK_PLACE) || !allowed(check, RegionFlag.BLOCK_BREAK))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- interact / enderpearl / tramping / sleep / drop / pickup ----

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        Block block = e.getClickedBlock();
        ItemStack hand = e.getItem();

        // Crop trampling.
        if (e.getAction() == Action.PHYSICAL) {
            // A physical step on farmland or a turtle egg is refused through both the block result
            // and cancellation. Other physical actions return untouched.
            if (block != null && (block.getType() == Material.FARMLAND || block.getType() == Material.TURTLE_EGG)
                && denied(p, block.getLocation(), RegionFlag.CROP_TRAMPLE)) {
                e.setUseInteractedBlock(Event.Result.DENY);
                e.setCancelled(true);
            }
            return;
        }

        // Ender pearl throw where pearls are denied.
        if (hand != null && hand.getType() == Material.ENDER_PEARL
            && (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)
            && denied(p, p.getLocation(), RegionFlag.ENDERPEARL)) {
            // The throw is stopped through the item result. The event itself is not cancelled.
            e.setUseItemInHand(Event.Result.DENY);
            e.setUseInteractedBlock(Event.Result.DENY);
            return;
        }

        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && block != null) {
            // This handler does not ignore cancelled events, so an interaction that is already
            // refused is recognised by its block result instead of its cancelled state.
            if (e.useInteractedBlock() == Event.Result.DENY) return;
            RegionFlag flag = blockFlag(block);
            if (flag == null) return;
            // When sneaking with a non-air item, the block's own use is denied without a message.
            // A held block keeps ALLOW so it can still be placed against the protected block. An
            // earlier DENY on the item is never overridden.
            if (p.isSneaking() && hand != null && !hand.getType().isAir()) {
                // Sneaking with an item: deny only the block interaction, silently, so a held
                // block can still be placed against the protected block.
                if (module.allowed(block.getLocation(), flag, p)) return;
                e.setUseInteractedBlock(Event.Result.DENY);
                if (hand.getType().isBlock() && e.useItemInHand() != Event.Result.DENY) {
                    e.setUseItemInHand(Event.Result.ALLOW);
                }
                return;
            }
            if (denied(p, block.getLocation(), flag)) e.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    /** Configured container/interact material set, with an API-side container fallback. */
    private RegionFlag blockFlag(Block block) {
        Material type = block.getType();
        if (module.containerBlocks().contains(type)) return RegionFlag.USE_CONTAINERS;
        if (module.interactBlocks().contains(type)) return RegionFlag.INTERACT;
        // The API fallback only runs when the config option is on, which is the default.
        // getState(false) reads the block state without taking a snapshot.
        if (module.config().getBoolean("protection.detect-containers", true)) {
            BlockState state = block.getState(false);
            if (state instanceof Container) return RegionFlag.USE_CONTAINERS;
        }
        return null;
    }

    /** Right-clicking an entity: storage vehicles use the container flag, hanging entities the interact flag. */
    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        Entity ent = e.getRightClicked();
        RegionFlag flag;
        // Only entities that are both a vehicle and an inventory holder use the container flag.
        // Other entities return unchecked.
        if (ent instanceof Vehicle && ent instanceof InventoryHolder) {
            flag = RegionFlag.USE_CONTAINERS; // chest/hopper minecarts, chested mounts
        } else if (ent instanceof Hanging) {
            flag = RegionFlag.INTERACT; // item-frame ROTATE is interact, not block-place
        } else {
            return;
        }
        if (denied(e.getPlayer(), ent.getLocation(), flag)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent e) {
        if (denied(e.getPlayer(), e.getRightClicked().getLocation(), RegionFlag.INTERACT)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityTrample(EntityInteractEvent e) {
        // Crop/turtle-egg trampling by non-players; player stomps route through onInteract.
        Material type = e.getBlock().getType();
        if ((type == Material.FARMLAND || type == Material.TURTLE_EGG)
            && !allowed(e.getBlock(), RegionFlag.CROP_TRAMPLE)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBed(PlayerBedEnterEvent e) {
        if (denied(e.getPlayer(), e.getBed().getLocation(), RegionFlag.SLEEP)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        // Cancelling puts the item back into the inventory; when it would not fit there,
        // the drop is let through.
        if (!fits(p, e.getItemDrop().getItemStack())) return;
        if (denied(p, p.getLocation(), RegionFlag.ITEM_DROP)) e.setCancelled(true);
    }

    /** True if {@code item} fits back into the player's storage slots (an empty slot or enough stack room). */
    private static boolean fits(Player p, ItemStack item) {
        // For example, dropping 10 items into slots of the same item holding 60/64 and 58/64 gives
        // room 4 + 6, so remaining reaches 0 and the items fit.
        int remaining = item.getAmount();
        for (ItemStack slot : p.getInventory().getStorageContents()) {
            // Any empty slot can hold the whole stack, so the method returns at once without
            // counting the rest.
            if (slot == null || slot.getType().isAir()) return true;
            // Math.max keeps an over-full stack from adding negative room.
            if (slot.isSimilar(item)) remaining -= Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            if (remaining <= 0) return true;
        }
        return false;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrop(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        InventoryAction action = e.getAction();
        boolean drop = action == InventoryAction.DROP_ALL_CURSOR || action == InventoryAction.DROP_ONE_CURSOR
            || action == InventoryAction.DROP_ALL_SLOT || action == InventoryAction.DROP_ONE_SLOT
            || e.getClick() == ClickType.DROP || e.getClick() == ClickType.CONTROL_DROP
            || (e.getSlotType() == InventoryType.SlotType.OUTSIDE
                && e.getCursor() != null && !e.getCursor().getType().isAir());
        if (drop && denied(p, p.getLocation(), RegionFlag.ITEM_DROP)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p
            && denied(p, e.getItem().getLocation(), RegionFlag.ITEM_PICKUP)) {
            e.setCancelled(true);
        }
    }

    /** Eating a chorus fruit is refused where the chorus-fruit flag denies it. */
    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (e.getItem().getType() != Material.CHORUS_FRUIT) return;
        if (denied(e.getPlayer(), e.getPlayer().getLocation(), RegionFlag.CHORUS_FRUIT)) e.setCancelled(true);
    }

    /**
     * Ender pearls and chorus-fruit/consume-effect teleports produce {@link PlayerTeleportEvent}s.
     * Teleport events with any other cause pass through untouched.
     *
     * The cause flag is checked at both the origin and the destination:
     * <ul>
     *   <li>{@link RegionFlag#ENDERPEARL} - denied pearl teleports.</li>
     *   <li>{@link RegionFlag#CHORUS_FRUIT} - denied chorus-fruit teleports.</li>
     * </ul>
     *
     * <p>Afterwards, unless the player can bypass, the ENTRY flag of newly entered regions and
     * the EXIT flag of left regions are applied to these teleports as well.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        PlayerTeleportEvent.TeleportCause cause = e.getCause();
        RegionFlag causeFlag = null;
        if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            causeFlag = RegionFlag.ENDERPEARL;
        } else if (cause.name().equals("CHORUS_FRUIT") || cause.name().equals("CONSUMABLE_EFFECT")) {
            causeFlag = RegionFlag.CHORUS_FRUIT;
        }
        if (causeFlag == null) return;

        Player p = e.getPlayer();
        // Cause flag at both ends - the pearl/chorus must originate and terminate
        // in allowed regions.
        if (denied(p, e.getFrom(), causeFlag) || denied(p, e.getTo(), causeFlag)) {
            e.setCancelled(true);
            return;
        }
        // ENTRY / EXIT - gated by the from-set and to-set diff under a bypass-aware check.
        if (module.canBypass(p)) return;
        boolean hasEntry = manager.isUsed(RegionFlag.ENTRY);
        boolean hasExit = manager.isUsed(RegionFlag.EXIT);
        if (!(hasEntry || hasExit)) return;
        Set<Region> from = manager.setAt(e.getFrom());
        Set<Region> to = manager.setAt(e.getTo());
        // Only regions that differ between the two ends count. For example, from {A,B} to {B,C}
        // gives entered {C} and left {A}, and B is ignored.
        Set<Region> enteredOnly = new HashSet<>(to);
        enteredOnly.removeAll(from);
        Set<Region> leftOnly = new HashSet<>(from);
        leftOnly.removeAll(to);
        RegionFlag denied = null;
        // Only an explicit FALSE denies, so an unset (null) result lets the teleport through.
        // ENTRY is checked before EXIT, and at most one flag is reported.
        if (hasEntry && !enteredOnly.isEmpty()
            && Boolean.FALSE.equals(RegionManager.resolve(enteredOnly, RegionFlag.ENTRY))) {
            denied = RegionFlag.ENTRY;
        } else if (hasExit && !leftOnly.isEmpty()
            && Boolean.FALSE.equals(RegionManager.resolve(leftOnly, RegionFlag.EXIT))) {
            denied = RegionFlag.EXIT;
        }
        if (denied != null) {
            module.notifyDenied(p, denied);
            e.setCancelled(true);
        }
    }

    // ---- combat ----

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        // Inventory kept by an earlier handler, or by the game rule, is left alone. The region
        // flag only adds keeping and never removes it.
        if (e.getKeepInventory() || !manager.test(p.getLocation(), RegionFlag.KEEP_INVENTORY)) {
            return;
        }
        e.setKeepInventory(true);
        // With keep-inventory set, the drop list is emptied so the items are not both kept and
        // dropped.
        e.getDrops().clear();
        if (module.config().getBoolean("protection.keep-inventory-keeps-xp", true)) {
            e.setKeepLevel(true);
            // The level is kept and no orbs drop, so experience is not duplicated. The config
            // option defaults to true.
            e.setDroppedExp(0);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent e) {
        Entity victim = e.getEntity();

        if (victim instanceof Player p) {
            damagePlayer(e, p);
            return;
        }

        // Non-player victims are only protected against damage that has an entity source.
        if (!(e instanceof EntityDamageByEntityEvent byEntity)) return;
        Player actor = playerSource(byEntity.getDamager());
        // Non-player victims: special-case entities that represent a placed/built thing.
        boolean protect = victim instanceof Hanging || victim instanceof ArmorStand;
        if (!protect) {
            // Players hurting passive creatures.
            if (actor != null && isPassive(victim)
                && denied(actor, victim.getLocation(), RegionFlag.DAMAGE_ANIMALS)) {
                e.setCancelled(true);
            }
            return;
        }
        // A player attacker, including through a projectile, TNT or a cloud, is checked against
        // block-break.
        if (actor != null) {
            if (denied(actor, victim.getLocation(), RegionFlag.BLOCK_BREAK)) e.setCancelled(true);
        } else {
            // Explosions and projectiles knocking a frame or stand: region-only checks.
            if (isExplosion(e) && !allowed(victim.getLocation(), RegionFlag.EXPLOSIONS)) {
                e.setCancelled(true);
            } else if (byEntity.getDamager() instanceof Projectile
                && !allowed(victim.getLocation(), RegionFlag.BLOCK_BREAK)) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Damage to a player: invincible regions, fall-damage-off, pvp and mob damage. Only a
     * denied PvP hit notifies (the attacker).
     */
    private void damagePlayer(EntityDamageEvent e, Player victim) {
        Location at = victim.getLocation();
        // Invincibility does not cover void damage unless the config option is turned off; it
        // defaults to true.
        boolean invincible = manager.test(at, RegionFlag.INVINCIBLE)
            && !(e.getCause() == EntityDamageEvent.DamageCause.VOID
                && module.config().getBoolean("protection.invincible-ignores-void", true));
        if (invincible) {
            // KILL damage always goes through.
            if (e.getCause() != EntityDamageEvent.DamageCause.KILL) {
                e.setCancelled(true);
                return;
            }
        }
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL && !allowed(at, RegionFlag.FALL_DAMAGE)) {
            e.setCancelled(true);
            return;
        }
        if (e instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            Player attacker = playerSource(damager);
            if (attacker != null) {
                // Hitting yourself, for example with your own arrow or TNT, is never blocked by
                // PvP.
                if (attacker.equals(victim)) return;
                // Evaluate pvp BOTH where the victim stands and where the attacker stands - if
                // either location denies PvP, the strike is blocked.
                if (!allowed(at, RegionFlag.PVP) || !allowed(attacker.getLocation(), RegionFlag.PVP)) {
                    e.setCancelled(true);
                    module.notifyDenied(attacker, RegionFlag.PVP);
                }
                return;
            }
            // Mob attacking a player.
            if (mobSource(damager) != null && !allowed(at, RegionFlag.MOB_DAMAGE)) {
                e.setCancelled(true);
            }
        }
    }

    private static boolean isExplosion(EntityDamageEvent e) {
        return e.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
            || e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
    }

    /** True for non-hostile entity types (animals, villagers, golems, water mobs). */
    private static boolean isPassive(Entity e) {
        // Enemy is checked first, so an entity that is also one of the passive types counts as
        // hostile.
        if (e instanceof Enemy) return false;
        return e instanceof Animals || e instanceof AbstractVillager || e instanceof WaterMob
            || e instanceof Golem;
    }

    // ---- hunger ----

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Only a drop in food level is cancelled. Eating, which raises the level, always passes.
        if (e.getFoodLevel() < p.getFoodLevel() && !allowed(p.getLocation(), RegionFlag.HUNGER)) {
            e.setCancelled(true);
        }
    }

    // ---- mobs ----

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // Spawns whose reason is not in the configured set are never checked.
        if (!module.spawnReasons().contains(e.getSpawnReason())) return;
        Location at = e.getLocation();
        if (!allowed(at, RegionFlag.MOB_SPAWN)) e.setCancelled(true);
    }

    // ---- explosions ----

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        if (!manager.isUsed(RegionFlag.EXPLOSIONS)) return;
        // Only the protected blocks are removed from the list. The explosion still happens and
        // still damages entities.
        e.blockList().removeIf(b -> !allowed(b, RegionFlag.EXPLOSIONS));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        if (!manager.isUsed(RegionFlag.EXPLOSIONS)) return;
        e.blockList().removeIf(b -> !allowed(b, RegionFlag.EXPLOSIONS));
    }

    // ---- fire / fluid / leaves / ice / snow ----

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        BlockIgniteEvent.IgniteCause cause = e.getCause();
        Player p = e.getPlayer();
        // A player lighting fire with flint and steel or a fireball counts as block-place. Every
        // other ignition, including other causes that involve a player, falls under fire-spread.
        if (p != null
            && (cause == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
                || cause == BlockIgniteEvent.IgniteCause.FIREBALL)) {
            if (denied(p, e.getBlock().getLocation(), RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
        } else if (!allowed(e.getBlock(), RegionFlag.FIRE_SPREAD)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (!allowed(e.getBlock(), RegionFlag.FIRE_SPREAD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent e) {
        Material src = e.getSource().getType();
        if (src == Material.FIRE || src == Material.SOUL_FIRE) {
            if (!allowed(e.getBlock(), RegionFlag.FIRE_SPREAD)) e.setCancelled(true);
            return;
        }
        // Sculk spread, detected from the source or the new block state.
        String srcName = src.name();
        String outName = e.getNewState().getType().name();
        // This is a name-prefix match, so every material whose name starts with SCULK counts, on
        // either the source or the result.
        if (!srcName.startsWith("SCULK") && !outName.startsWith("SCULK")) return;
        if (!manager.isUsed(RegionFlag.BLOCK_PLACE) || !manager.hasRegions(e.getBlock().getWorld())) return;
        // Spread within the same regions is always allowed; crossing into other regions needs block-place there.
        if (manager.setAt(e.getSource().getLocation()).equals(manager.setAt(e.getBlock().getLocation()))) {
            return;
        }
        if (!allowed(e.getBlock(), RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
    }

    /**
     * Dispensers place blocks/water/lava/frames in front of them without a player to consult.
     * Only relevant when BLOCK_PLACE is in use, so the common (protection off / no region)
     * path stays free.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) {
        if (!manager.isUsed(RegionFlag.BLOCK_PLACE)) return;
        Block dispenser = e.getBlock();
        if (!manager.hasRegions(dispenser.getWorld())) return;
        // Blocks whose data has no facing are skipped, because there is no front block to check.
        if (!(dispenser.getBlockData() instanceof Directional dir)) return;
        Block front = dispenser.getRelative(dir.getFacing());
        // Dispensing into the dispenser's own region is internal; only a *crossing* placement is
        // attributed to nobody and therefore denied when the target region denies block-place.
        if (manager.setAt(front.getLocation()).equals(manager.setAt(dispenser.getLocation()))) return;
        if (!allowed(front, RegionFlag.BLOCK_PLACE)) e.setCancelled(true);
    }

    /**
     * Hoppers *pulling* items out of a container that lies in other regions than the hopper
     * are refused when the container's region denies USE_CONTAINERS.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHopperPull(InventoryMoveItemEvent e) {
        // The initiator equals the destination only when the receiving hopper pulled the item.
        // Pushes are not checked.
        if (e.getInitiator() != e.getDestination()) return; // only the pulling hopper is interesting
        if (!manager.isUsed(RegionFlag.USE_CONTAINERS)) return;
        Location source = e.getSource().getLocation();
        // An inventory without a location cannot be placed in a region, so it is skipped.
        if (source == null || source.getWorld() == null) return;
        if (!manager.hasRegions(source.getWorld())) return;
        Location dest = e.getDestination().getLocation();
        // If the destination has no location, the move is treated as crossing regions and the
        // source is checked.
        if (dest != null && manager.setAt(source).equals(manager.setAt(dest))) return;
        if (!allowed(source, RegionFlag.USE_CONTAINERS)) e.setCancelled(true);
    }

    /**
     * Portals not created by lighting (FIRE) are refused when any of their blocks lands where
     * block-place is denied for the creating player, if any.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent e) {
        if (e.getReason() == PortalCreateEvent.CreateReason.FIRE
            || !manager.isUsed(RegionFlag.BLOCK_PLACE)) return;
        if (!manager.hasRegions(e.getWorld())) return;
        // If no player created the portal, the actor is null and each block is checked without a
        // player. One denied block cancels the whole portal.
        Player actor = e.getEntity() instanceof Player p ? p : null;
        for (BlockState state : e.getBlocks()) {
            if (!module.allowed(state.getLocation(), RegionFlag.BLOCK_PLACE, actor)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Lava and water flowing into a block where lava-flow / water-flow is denied is refused.
     * Skipped unless the matching flag is in use.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        Material type = e.getBlock().getType();
        // The flowing block's own type picks the flag, and the block being flowed into is the one
        // checked. Other fluids are never blocked.
        RegionFlag flag = type == Material.LAVA ? RegionFlag.LAVA_FLOW
            : type == Material.WATER ? RegionFlag.WATER_FLOW : null;
        if (flag == null || !manager.isUsed(flag)) return;
        if (!allowed(e.getToBlock(), flag)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeafDecay(LeavesDecayEvent e) {
        if (!allowed(e.getBlock(), RegionFlag.LEAF_DECAY)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent e) {
        Material type = e.getBlock().getType();
        // Only ice, snow and snow blocks are covered, and other fading blocks pass.
        RegionFlag flag = type == Material.ICE ? RegionFlag.ICE_MELT
            : (type == Material.SNOW || type == Material.SNOW_BLOCK) ? RegionFlag.SNOW_MELT : null;
        if (flag != null && !allowed(e.getBlock(), flag)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onForm(BlockFormEvent e) {
        Material type = e.getNewState().getType();
        // The flag comes from the block that forms, not from the block it replaces.
        RegionFlag flag = type == Material.ICE ? RegionFlag.ICE_FORM
            : (type == Material.SNOW || type == Material.SNOW_BLOCK) ? RegionFlag.SNOW_FORM : null;
        if (flag != null && !allowed(e.getBlock(), flag)) e.setCancelled(true);
    }
}
