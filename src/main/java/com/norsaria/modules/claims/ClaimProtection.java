/*
 * Cancels or trims Bukkit events so that actions inside a claim need the acting player to hold a
 * given TrustLevel, and so that explosions, fire, liquids, pistons, sculk, growth, hoppers and
 * dispensers cannot reach from one owner's claim into another's. Every check starts by resolving
 * locations to claims through the manager, where null means unclaimed and usually lets the event
 * through. Player checks mostly go through denied(), which tests module.can and sends the matching
 * denial message, while environmental checks compare owners with sameOwner or read claim flags.
 * Settings come from the "protection" config section on every event, and most handlers skip events
 * that are already cancelled.
 */
package com.norsaria.modules.claims;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Animals;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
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
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.BlockProjectileSource;

/** Enforces claim protection for blocks, containers, interaction, explosions and more. */
final class ClaimProtection implements Listener {

    /**
     * Supplies trust checks, claim flags, denial messages, block sets and config; the manager
     * below turns locations into claims.
     */
    private final ClaimsModule module;
    private final ClaimManager manager;

    ClaimProtection(ClaimsModule module) {
        this.module = module;
        // Read once at construction, so every handler uses this same reference for the lifetime of
        // the listener.
        this.manager = module.manager();
    }

    /**
     * Looked up on each call rather than cached. A missing section is created empty, so the
     * getBoolean and getString calls in handlers fall back to their inline defaults instead of
     * failing on null.
     */
    private ConfigurationSection cfg() {
        ConfigurationSection s = module.config().getConfigurationSection("protection");
        return s != null ? s : module.config().createSection("protection");
    }

    /**
     * Returns true only when the location is claimed and the player lacks the required level, and
     * in that case also sends the denial message. Callers should therefore call it only when they
     * will cancel. The message key follows the level: ACCESS gives deny-access, CONTAINERS gives
     * deny-containers, and any other level gives deny-build. An unclaimed location returns false
     * with no message.
     */
    private boolean denied(Player player, Location location, TrustLevel required) {
        Claim claim = manager.at(location);
        if (claim == null || module.can(player, claim, required)) {
            return false;
        }
        module.notifyDenied(player, claim,
                switch (required) {
                    case ACCESS -> "deny-access";
                    case CONTAINERS -> "deny-containers";
                    default -> "deny-build";
                });
        return true;
    }

    private boolean denied(Player player, Block block, TrustLevel required) {
        return denied(player, block.getLocation(), required);
    }

    /** Whether two claims belong to the same owner; null (unclaimed) only matches null. */
    private static boolean sameOwner(Claim a, Claim b) {
        // The identity check runs first, so two wilderness sides (both null) or the same claim
        // match at once. Two different claims with equal owners also match, but a claim against
        // wilderness never does.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return Objects.equals(a.owner(), b.owner());
    }

    /**
     * Follows only one step from the damager: the player itself, a projectile's shooter, a primed
     * TNT's source or an effect cloud's source. Mobs, dispensers and any chain longer than one
     * step yield null, which callers treat as an environmental cause.
     */
    private static Player playerSource(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        if (damager instanceof TNTPrimed t && t.getSource() instanceof Player p) return p;
        if (damager instanceof AreaEffectCloud a && a.getSource() instanceof Player p) return p;
        return null;
    }

    /** Whether the projectile came from a block (dispenser) owned unlike the targeted claim. */
    private boolean foreignDispenser(Entity damager, Claim target) {
        // For a block-shot projectile, the shooter block's claim is compared with the target. For
        // example, a dispenser in wilderness firing into a claim gives null against a claim, so
        // this returns true. Anything not shot by a block returns false.
        if (damager instanceof Projectile pr && pr.getShooter() instanceof BlockProjectileSource bs) {
            return !sameOwner(manager.at(bs.getBlock()), target);
        }
        return false;
    }

    private boolean isProtectedAnimal(Entity e) {
        // When protect-animals is false, nothing counts as protected, so the interaction, fishing
        // and damage checks below skip these mobs entirely.
        if (!cfg().getBoolean("protect-animals", true)) return false;
        // Enemy is tested before the allowed kinds, so a mob that is both hostile and one of the
        // listed kinds is never protected.
        return !(e instanceof Enemy) && !(e instanceof Player)
                && (e instanceof Animals || e instanceof WaterMob || e instanceof Golem
                || e instanceof Allay || e instanceof AbstractVillager);
    }

    // ---- blocks ----

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (denied(e.getPlayer(), e.getBlock(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // Checks the newly placed block's own position, not the block it was placed against.
        if (denied(e.getPlayer(), e.getBlockPlaced(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    /**
     * Auto-extend the claim's vertical range when a block is placed below its bottom.
     * Skipped for full-column claims (no vertical range to extend). Runs after protection.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlaceMonitor(BlockPlaceEvent e) {
        // These keys sit under claim-shape at the config root, not under the protection section.
        // Because full-height defaults to true, auto-extension is off unless configured.
        if (module.config().getBoolean("claim-shape.full-height", true)) return;
        if (!module.config().getBoolean("claim-shape.auto-extend-down", true)) return;
        Block b = e.getBlockPlaced();
        // A 2D lookup ignores Y, so it finds the claim whose column holds the block even when the
        // block is below the claim's bottom and a 3D lookup would return null.
        Claim claim = manager.at2D(b.getWorld(), b.getX(), b.getZ());
        if (claim == null) return;
        // Extends only when the block's Y is at or below minY. For example, with minY 40 a block
        // at 41 returns here, while a block at 40 or 12 reaches the extension.
        if (b.getY() >= claim.minY() + 1) return;
        // MONITOR priority with ignoreCancelled means this runs only for placements that survived
        // onPlace. The trust check is silent because any denial has already been reported.
        if (module.can(e.getPlayer(), claim, TrustLevel.BUILD)) module.service().extendDown(claim, b.getY());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent e) {
        if (denied(e.getPlayer(), e.getBlock(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent e) {
        if (denied(e.getPlayer(), e.getBlockClicked(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEntity(PlayerBucketEntityEvent e) {
        // Capturing a mob in a bucket uses the same CONTAINERS tier as the other animal
        // interactions.
        if (denied(e.getPlayer(), e.getEntity().getLocation(), TrustLevel.CONTAINERS)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        if (denied(e.getPlayer(), e.getBlock(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent e) {
        Player p = e.getPlayer();
        // The player is null for fertilizing with no player behind it. A denied player cancels the
        // whole event; otherwise the spread is trimmed below.
        if (p != null && denied(p, e.getBlock(), TrustLevel.BUILD)) {
            e.setCancelled(true);
            return;
        }
        if (!manager.hasClaims(e.getBlock().getWorld())) return;
        Claim src = manager.at(e.getBlock());
        // Removes only the changed blocks that land in a claim of a different owner than the
        // source, unless the player may build there. With no player, every such block is removed.
        // For example, bone meal used in wilderness next to a claim keeps its wilderness blocks
        // and loses the claimed ones.
        e.getBlocks().removeIf(state -> {
            Claim target = manager.at(state.getWorld(), state.getX(), state.getY(), state.getZ());
            return target != null && !sameOwner(src, target)
                    && (p == null || !module.can(p, target, TrustLevel.BUILD));
        });
    }

    // ---- hanging entities (paintings, item frames) ----

    @EventHandler(ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent e) {
        // Placements without a player are not checked.
        if (e.getPlayer() == null) return;
        if (denied(e.getPlayer(), e.getEntity().getLocation(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent e) {
        Location loc = e.getEntity().getLocation();
        // Hangings outside claims are not protected at all.
        Claim claim = manager.at(loc);
        if (claim == null) return;
        if (e instanceof HangingBreakByEntityEvent byEntity) {
            Player attacker = playerSource(byEntity.getRemover());
            // A player-caused removal, whether direct, by projectile, by TNT or by cloud, is
            // decided by the BUILD check alone and returns either way.
            if (attacker != null) {
                if (denied(attacker, loc, TrustLevel.BUILD)) e.setCancelled(true);
                return;
            }
            // Any remover that is not a player is blocked when the config key is on. When it is
            // off, the event falls through to the explosion check.
            if (byEntity.getRemover() != null && cfg().getBoolean("protect-hanging-from-mobs", true)) {
                e.setCancelled(true);
                return;
            }
        }
        // Removals for other causes, such as physics or obstruction, are left alone.
        if (e.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION && !module.flag(claim, ClaimFlag.EXPLOSIONS)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent e) {
        Player p = e.getPlayer();
        // Only player placements are checked, at the block the entity was placed on.
        if (p == null) return;
        if (denied(p, e.getBlock(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    // ---- vehicles (boats, minecarts) ----

    @EventHandler(ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent e) {
        Player attacker = playerSource(e.getAttacker());
        // Only player-caused damage is restricted; mobs and the environment may still damage
        // vehicles.
        if (attacker == null) return;
        if (denied(attacker, e.getVehicle().getLocation(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent e) {
        Player attacker = playerSource(e.getAttacker());
        if (attacker == null) return;
        if (denied(attacker, e.getVehicle().getLocation(), TrustLevel.BUILD)) e.setCancelled(true);
    }

    // ---- entities modifying blocks ----

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent e) {
        Entity entity = e.getEntity();
        Block block = e.getBlock();
        Claim claim = manager.at(block);
        // Block changes outside claims are never restricted.
        if (claim == null) return;

        // Farmland turning to dirt is trampling. It is handled first so that mob trampling follows
        // protect-farmland-from-mobs rather than mob-griefing.
        if (block.getType() == Material.FARMLAND && e.getTo() == Material.DIRT) {
            Player p = playerSource(entity);
            if (p != null) {
                if (denied(p, block, TrustLevel.BUILD)) e.setCancelled(true);
            } else if (cfg().getBoolean("protect-farmland-from-mobs", true)) {
                e.setCancelled(true);
            }
            return;
        }
        // A direct player goes through denied() and gets a message. The indirect branch below
        // cancels silently instead.
        if (entity instanceof Player p) {
            if (denied(p, block, TrustLevel.BUILD)) e.setCancelled(true);
            return;
        }
        Player src = playerSource(entity);
        if (src != null) {
            if (!module.can(src, claim, TrustLevel.BUILD)) e.setCancelled(true);
            return;
        }
        // A projectile from a dispenser owned unlike this claim is blocked.
        if (foreignDispenser(entity, claim)) {
            e.setCancelled(true);
            return;
        }
        // Falling blocks landing are always allowed. Other non-living entities also reach the end
        // without being cancelled.
        if (entity instanceof FallingBlock) return;
        // Living non-player entities may change claimed blocks only when mob-griefing is set true.
        if (entity instanceof LivingEntity && !cfg().getBoolean("mob-griefing", false)) {
            e.setCancelled(true);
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
     * Returns true if the move touches any claim owned unlike the piston's own claim. Worlds
     * without claims skip every lookup.
     */
    private boolean pistonBlocked(Block piston, List<Block> blocks, BlockFace dir) {
        if (!manager.hasClaims(piston.getWorld())) return false;
        Claim pistonClaim = manager.at(piston);
        // Moving into another claim is blocked even when the piston itself is wilderness.
        Block head = piston.getRelative(piston.getBlockData() instanceof Directional d ? d.getFacing() : dir);
        // sameOwner is false when the head is wilderness and the piston is claimed, so the extra
        // null check still lets a claimed piston extend into wilderness.
        if (!sameOwner(pistonClaim, manager.at(head)) && manager.at(head) != null) return true;
        // Every block it moves (and where it lands) must stay within the piston's own claim.
        for (Block b : blocks) {
            Claim from = manager.at(b);
            Claim to = manager.at(b.getRelative(dir));
            // For example, a wilderness piston pushing a block from wilderness into a claim finds
            // a claimed destination with a null piston claim, so it is blocked. A claimed piston
            // pushing into wilderness passes.
            if ((from != null && !sameOwner(pistonClaim, from))
                    || (to != null && !sameOwner(pistonClaim, to))) return true;
        }
        return false;
    }

    @EventHandler(ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent e) {
        if (!manager.hasClaims(e.getWorld())) return;
        // The growth origin's claim plays the role of the source. With no grower, which is natural
        // growth, any block that would land in another owner's claim is dropped.
        Claim origin = manager.at(e.getLocation());
        Player grower = e.getPlayer();
        e.getBlocks().removeIf(state -> {
            Claim target = manager.at(state.getWorld(), state.getX(), state.getY(), state.getZ());
            return target != null && !sameOwner(origin, target)
                    && (grower == null || !module.can(grower, target, TrustLevel.BUILD));
        });
    }

    // ---- interaction ----

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        Block block = e.getClickedBlock();

        if (block == null) return;
        if (e.useInteractedBlock() == Event.Result.DENY && e.getAction() != Action.PHYSICAL) return;

        // Stepping on blocks: farmland and eggs always need BUILD, while pressure plates and
        // tripwire need ACCESS only when protect-pressure-plates is on. Denials here send no
        // message.
        if (e.getAction() == Action.PHYSICAL) {
            Material type = block.getType();
            TrustLevel required = null;
            if (type == Material.FARMLAND || type == Material.TURTLE_EGG || type == Material.SNIFFER_EGG) {
                required = TrustLevel.BUILD;
            } else if (cfg().getBoolean("protect-pressure-plates", false)
                    && (Tag.PRESSURE_PLATES.isTagged(type) || type == Material.TRIPWIRE)) {
                required = TrustLevel.ACCESS;
            }
            if (required != null) {
                Claim claim = manager.at(block);
                if (claim != null && !module.can(player, claim, required)) {
                    e.setUseInteractedBlock(Event.Result.DENY);
                    e.setCancelled(true);
                }
            }
            return;
        }

        // Left clicks on blocks are not checked here.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Claim claim = manager.at(block);
        // The far half of a double chest may sit just outside the claim.
        if (claim == null) claim = otherChestHalfClaim(block);
        if (claim == null) return;

        ItemStack inHand = e.getItem();
        // Entity-placing items need BUILD no matter which block is clicked, so both item and block
        // use are denied with the build message.
        if (inHand != null && isPlacingItem(inHand.getType()) && !module.can(player, claim, TrustLevel.BUILD)) {
            module.notifyDenied(player, claim, "deny-build");
            e.setUseItemInHand(Event.Result.DENY);
            e.setUseInteractedBlock(Event.Result.DENY);
            return;
        }

        TrustLevel required = blockTrust(block);
        // A null level means the block needs no trust.
        if (required == null || module.can(player, claim, required)) return;

        e.setUseInteractedBlock(Event.Result.DENY);
        // When sneaking with a non-air item, block use stays denied and no message is sent. A
        // block item may still be placed unless another handler already denied item use. A
        // non-block item leaves item use as it was.
        if (player.isSneaking() && inHand != null && !inHand.getType().isAir()) {
            // Sneaking lets the player place blocks against the protected claim.
            if (inHand.getType().isBlock() && e.useItemInHand() != Event.Result.DENY) {
                e.setUseItemInHand(Event.Result.ALLOW);
            }
            return;
        }
        module.notifyDenied(player, claim, switch (required) {
            case ACCESS -> "deny-access";
            case CONTAINERS -> "deny-containers";
            default -> "deny-build";
        });
        // For ACCESS and CONTAINERS blocks only the block use is denied, so the held item may
        // still be used.
        if (required == TrustLevel.BUILD) e.setUseItemInHand(Event.Result.DENY);
    }

    /** For a double chest, returns the claim over either inventory half (or null if not a double chest). */
    private Claim otherChestHalfClaim(Block block) {
        // Only non-single chests in worlds that have claims qualify. getState(false) reads the
        // live block state without taking a snapshot.
        if (!(block.getBlockData() instanceof Chest chest)
                || chest.getType() == Chest.Type.SINGLE
                || !manager.hasClaims(block.getWorld())) return null;
        if (!(block.getState(false) instanceof org.bukkit.block.Chest chestState)) return null;
        if (!(chestState.getInventory() instanceof DoubleChestInventory dci)) return null;
        // Returns the first claimed half, checking left before right.
        for (Inventory half : new Inventory[]{dci.getLeftSide(), dci.getRightSide()}) {
            Claim c = manager.at(half.getLocation());
            if (c != null) return c;
        }
        return null;
    }

    /** Items that place an entity — always a build action while clicking on a claimed block. */
    private static boolean isPlacingItem(Material type) {
        // Matching by name suffix makes every spawn egg material count without listing each one.
        return type.name().endsWith("_SPAWN_EGG")
                || type == Material.ARMOR_STAND
                || type == Material.END_CRYSTAL;
    }

    /**
     * The configured sets are checked in the order containers, access, build, so a material listed
     * in several sets gets the first matching tier. With detect-containers on, any block state
     * holding an inventory falls back to CONTAINERS; otherwise the result is null and no trust is
     * needed.
     */
    private TrustLevel blockTrust(Block block) {
        Material type = block.getType();
        if (module.containerBlocks().contains(type)) return TrustLevel.CONTAINERS;
        if (module.accessBlocks().contains(type)) return TrustLevel.ACCESS;
        if (module.buildBlocks().contains(type)) return TrustLevel.BUILD;
        if (cfg().getBoolean("detect-containers", true)) {
            BlockState state = block.getState(false);
            if (state instanceof Container || state instanceof BlockInventoryHolder) return TrustLevel.CONTAINERS;
        }
        return null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onTakeBook(PlayerTakeLecternBookEvent e) {
        if (denied(e.getPlayer(), e.getLectern().getLocation(), TrustLevel.CONTAINERS)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        // Item frames and other hangings, and vehicles that hold an inventory, need CONTAINERS.
        // Vehicles without an inventory are not checked.
        Entity entity = e.getRightClicked();
        TrustLevel required = null;
        if (entity instanceof Hanging) {
            required = TrustLevel.CONTAINERS;
        } else if (entity instanceof Vehicle && entity instanceof InventoryHolder) {
            required = TrustLevel.CONTAINERS;
        } else if (entity instanceof AbstractVillager) {
            required = villagerTrust();
        } else if (isProtectedAnimal(entity)) {
            // Any mob whose interaction has an effect: feeding/breeding, shearing, dyeing, taming,
            // leashing, boosting, etc. — one trust tier covers them all.
            required = TrustLevel.CONTAINERS;
        }
        if (required != null && denied(e.getPlayer(), entity.getLocation(), required)) {
            e.setCancelled(true);
        }
    }

    private TrustLevel villagerTrust() {
        // Defaults to containers. The value none, in any letter case, returns null so villager
        // interaction is unchecked; any other value is lower-cased and handed to TrustLevel.parse.
        String v = cfg().getString("villager-trading", "containers");
        if (v == null || v.equalsIgnoreCase("none")) return null;
        return TrustLevel.parse(v.toLowerCase(Locale.ROOT));
    }

    @EventHandler(ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent e) {
        if (denied(e.getPlayer(), e.getRightClicked().getLocation(), TrustLevel.CONTAINERS)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent e) {
        if (denied(e.getPlayer(), e.getEntity().getLocation(), TrustLevel.CONTAINERS)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeash(PlayerLeashEntityEvent e) {
        if (denied(e.getPlayer(), e.getEntity().getLocation(), TrustLevel.CONTAINERS)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFish(PlayerFishEvent e) {
        Entity caught = e.getCaught();
        // Only hooking an entity is checked; casting and reeling in are not.
        if (e.getState() != PlayerFishEvent.State.CAUGHT_ENTITY || caught == null) return;
        if (caught instanceof Item) return; // hooking dropped items is always fine
        // Armor stands, protected animals and vehicles need CONTAINERS at the caught entity's
        // location. Players and other mobs may be pulled freely.
        if (caught instanceof ArmorStand || isProtectedAnimal(caught) || caught instanceof Vehicle) {
            if (denied(e.getPlayer(), caught.getLocation(), TrustLevel.CONTAINERS)) e.setCancelled(true);
        }
    }

    // ---- physical block interaction: farmland / eggs ----

    @EventHandler(ignoreCancelled = true)
    public void onEntityTrample(EntityInteractEvent e) {
        // Only farmland and eggs are guarded, and only while protect-farmland-from-mobs is on.
        Material type = e.getBlock().getType();
        if (type != Material.FARMLAND && type != Material.TURTLE_EGG && type != Material.SNIFFER_EGG) return;
        if (!cfg().getBoolean("protect-farmland-from-mobs", true)) return;
        Claim claim = manager.at(e.getBlock());
        if (claim == null) return;
        Player rider = null;
        // If several passengers are players, the last one in the list is used.
        for (Entity passenger : e.getEntity().getPassengers()) {
            if (passenger instanceof Player p2) rider = p2;
        }
        // A mob with no player rider is always stopped on claimed farmland. A ridden mob tramples
        // only when its rider may build there.
        if (rider == null || !module.can(rider, claim, TrustLevel.BUILD)) e.setCancelled(true);
    }

    // ---- item pickup ----

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        // Only player pickups are checked.
        if (!(e.getEntity() instanceof Player player)) return;
        Item item = e.getItem();
        Claim claim = manager.at(item.getLocation());
        // Pickup is unrestricted when the claim's ITEM_PICKUP flag allows it, and also for anyone
        // module.isVisitor does not class as a visitor.
        if (claim == null || module.flag(claim, ClaimFlag.ITEM_PICKUP)) return;
        if (!module.isVisitor(player, claim)) return;
        // Visitors can still reclaim items THEY dropped.
        UUID thrower = item.getThrower();
        // A null thrower or owner never equals the player's UUID, so an item with neither set is
        // blocked for visitors.
        if (player.getUniqueId().equals(thrower) || player.getUniqueId().equals(item.getOwner())) return;
        e.setCancelled(true);
        module.notifyDenied(player, claim, "deny-pickup");
    }

    // ---- teleportation (ender pearls / chorus fruit) ----

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        PlayerTeleportEvent.TeleportCause cause = e.getCause();
        // The last two causes are compared by name, so the code does not depend on the enum
        // declaring those constants.
        if (cause != PlayerTeleportEvent.TeleportCause.ENDER_PEARL && !cause.name().equals("CONSUMABLE_EFFECT")
                && !cause.name().equals("CHORUS_FRUIT")) return;
        Player player = e.getPlayer();
        Claim to = manager.at(e.getTo());
        // Teleports into wilderness or within the same claim, compared by identity, are never
        // blocked.
        if (to == null || to == manager.at(e.getFrom())) return;
        // entryBlocked always applies. With pearls-need-access on, an untrusted player also needs
        // ACCESS at the destination.
        boolean denied = module.entryBlocked(player, to)
                || (cfg().getBoolean("pearls-need-access", false)
                && !module.can(player, to, TrustLevel.ACCESS));
        if (denied) {
            e.setCancelled(true);
            module.notifyDenied(player, to, "deny-pearl");
        }
    }

    // ---- damage ----

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onDamage(EntityDamageByEntityEvent e) {
        Entity victim = e.getEntity();
        Player damager = playerSource(e.getDamager());

        // A player hurting themself is ignored, as is PvP with no player behind the damage.
        if (victim instanceof Player targetPlayer) {
            if (damager == null || damager.equals(targetPlayer)) return;
            Claim atTarget = manager.at(targetPlayer.getLocation());
            Claim atDamager = manager.at(damager.getLocation());
            // Either side standing in a claim with PVP off blocks the hit. For example, an
            // attacker in wilderness shooting into a no-PvP claim is blocked, and so is an
            // attacker in a no-PvP claim shooting into wilderness.
            boolean blocked = (atTarget != null && !module.flag(atTarget, ClaimFlag.PVP))
                || (atDamager != null && !module.flag(atDamager, ClaimFlag.PVP));
            if (blocked) {
                e.setCancelled(true);
                // The target's claim is named when it caused the block; otherwise the attacker's
                // claim is named.
                Claim reason = (atTarget != null && !module.flag(atTarget, ClaimFlag.PVP)) ? atTarget : atDamager;
                module.notifyDenied(damager, reason, "deny-pvp");
            }
            return;
        }

        Claim claim = manager.at(victim.getLocation());
        if (claim == null) return;

        // Hangings and armor stands need BUILD from a player. Without a player, explosions follow
        // the EXPLOSIONS flag, foreign dispensers are blocked, and living attackers are blocked
        // while protect-hanging-from-mobs is on.
        if (victim instanceof Hanging || victim instanceof ArmorStand) {
            if (damager != null) {
                if (!module.can(damager, claim, TrustLevel.BUILD)) {
                    e.setCancelled(true);
                    module.notifyDenied(damager, claim, "deny-build");
                }
            } else if (isExplosion(e) && !module.flag(claim, ClaimFlag.EXPLOSIONS)) {
                e.setCancelled(true);
            } else if (foreignDispenser(e.getDamager(), claim)) {
                e.setCancelled(true);
            } else if (e.getDamager() instanceof LivingEntity
                    && cfg().getBoolean("protect-hanging-from-mobs", true)) {
                e.setCancelled(true);
            }
            return;
        }

        // Protected animals need CONTAINERS from a player. Without a player, only explosions with
        // the flag off and foreign dispensers are blocked. Any other victim, such as a hostile
        // mob, is not protected here.
        if (isProtectedAnimal(victim)) {
            if (damager != null) {
                if (!module.can(damager, claim, TrustLevel.CONTAINERS)) {
                    e.setCancelled(true);
                    module.notifyDenied(damager, claim, "deny-animals");
                }
            } else if ((isExplosion(e) && !module.flag(claim, ClaimFlag.EXPLOSIONS))
                || foreignDispenser(e.getDamager(), claim)) {
                e.setCancelled(true);
            }
        }
    }

    /** Block-explosion damage (beds, respawn anchors) carries no entity damager. */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockExplosionDamage(EntityDamageByBlockEvent e) {
        if (e.getCause() != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        Entity victim = e.getEntity();
        // Hangings are left to onHangingBreak; here only armor stands and protected animals are
        // guarded.
        if (!(victim instanceof ArmorStand) && !isProtectedAnimal(victim)) return;
        Claim claim = manager.at(victim.getLocation());
        if (claim != null && !module.flag(claim, ClaimFlag.EXPLOSIONS)) e.setCancelled(true);
    }

    private static boolean isExplosion(EntityDamageEvent e) {
        return e.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
    }

    // ---- mob spawning ----

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // Only spawns whose reason is in the module's configured set are considered.
        if (!module.spawnReasons().contains(e.getSpawnReason())) return;
        // With mob-spawning-monsters-only on, which is the default, only Enemy spawns can be
        // blocked.
        if (cfg().getBoolean("mob-spawning-monsters-only", true)
            && !(e.getEntity() instanceof Enemy)) return;
        Claim claim = manager.at(e.getLocation());
        if (claim != null && !module.flag(claim, ClaimFlag.MOB_SPAWNING)) e.setCancelled(true);
    }

    // ---- explosions ----

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        if (!manager.hasClaims(e.getLocation().getWorld())) return;
        // Only the protected blocks are removed from the list, so the rest of the explosion still
        // goes ahead. Entity damage is handled by the damage handlers.
        e.blockList().removeIf(this::explosionProtected);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        if (!manager.hasClaims(e.getBlock().getWorld())) return;
        e.blockList().removeIf(this::explosionProtected);
    }

    private boolean explosionProtected(Block block) {
        Claim claim = manager.at(block);
        // A block in a claim is kept whenever its claim's EXPLOSIONS flag is off.
        return claim != null && !module.flag(claim, ClaimFlag.EXPLOSIONS);
    }

    // ---- fire ----

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        Claim claim = manager.at(e.getBlock());
        if (claim == null) return;
        BlockIgniteEvent.IgniteCause cause = e.getCause();
        Player player = e.getPlayer();
        // Flint and steel or a fireball used by a player needs BUILD and gets a message.
        if (player != null && (cause == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
                || cause == BlockIgniteEvent.IgniteCause.FIREBALL)) {
            if (!module.can(player, claim, TrustLevel.BUILD)) {
                e.setCancelled(true);
                module.notifyDenied(player, claim, "deny-build");
            }
            return;
        }
        // Without a player, an igniting entity traced back to a player, such as a shooter's
        // projectile, needs BUILD silently.
        if (player == null && e.getIgnitingEntity() != null) {
            Player src = playerSource(e.getIgnitingEntity());
            if (src != null) {
                if (!module.can(src, claim, TrustLevel.BUILD)) e.setCancelled(true);
                return;
            }
        }
        // Every other ignition, including a player's ignition by some other cause, follows the
        // claim's FIRE_SPREAD flag.
        if (!module.flag(claim, ClaimFlag.FIRE_SPREAD)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        Claim claim = manager.at(e.getBlock());
        if (claim != null && !module.flag(claim, ClaimFlag.FIRE_SPREAD)) e.setCancelled(true);
    }

    // ---- spread (fire/sculk) ----

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent e) {
        Material src = e.getSource().getType();
        // For fire, only the destination's claim flag matters, not the owner of the source.
        if (src == Material.FIRE || src == Material.SOUL_FIRE) {
            Claim claim = manager.at(e.getBlock());
            if (claim != null && !module.flag(claim, ClaimFlag.FIRE_SPREAD)) e.setCancelled(true);
            return;
        }
        // Sculk spread stays within its own claim.
        if ((src.name().startsWith("SCULK") || e.getNewState().getType().name().startsWith("SCULK"))
                && manager.hasClaims(e.getBlock().getWorld())) {
            Claim to = manager.at(e.getBlock());
            if (to != null && !sameOwner(manager.at(e.getSource()), to)) e.setCancelled(true);
        }
    }

    // ---- hopper item transfer between claims ----

    @EventHandler(ignoreCancelled = true)
    public void onHopperPull(InventoryMoveItemEvent e) {
        // A hopper pulls (initiator == destination) from another claim → blocked.
        if (e.getInitiator() != e.getDestination()) return;
        // Inventories with no location, and worlds without claims, are skipped.
        Location sourceLoc = e.getSource().getLocation();
        if (sourceLoc == null || !manager.hasClaims(sourceLoc.getWorld())) return;
        Location pullerLoc = e.getDestination().getLocation();
        // A puller with no location counts as wilderness, so any claimed source becomes foreign to
        // it.
        Claim puller = pullerLoc == null ? null : manager.at(pullerLoc);
        // For a double chest, check both halves.
        if (e.getSource() instanceof DoubleChestInventory dci) {
            if (foreignContainer(dci.getLeftSide().getLocation(), puller)
                || foreignContainer(dci.getRightSide().getLocation(), puller)) e.setCancelled(true);
        } else if (foreignContainer(sourceLoc, puller)) {
            e.setCancelled(true);
        }
    }

    /** True if a pull from {@code container} would take items out of a claim foreign to {@code puller}. */
    private boolean foreignContainer(Location container, Claim puller) {
        // A wilderness or location-less container is never foreign. A claimed container is foreign
        // to a wilderness puller.
        Claim source = container == null ? null : manager.at(container);
        return source != null && !sameOwner(source, puller);
    }

    // ---- nether/end portal creation ----

    @EventHandler(ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent e) {
        // Portals lit with fire are not checked here.
        if (e.getReason() == PortalCreateEvent.CreateReason.FIRE) return;
        if (!manager.hasClaims(e.getWorld())) return;
        Player player = e.getEntity() instanceof Player p ? p : null;
        for (BlockState state : e.getBlocks()) {
            Claim claim = manager.at(state.getWorld(), state.getX(), state.getY(), state.getZ());
            // Any claimed block cancels the whole creation unless a player caused it and may build
            // there.
            if (claim != null && (player == null || !module.can(player, claim, TrustLevel.BUILD))) {
                e.setCancelled(true);
                return;
            }
        }
    }

    // ---- liquid flow into other claims ----

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        // When allow-liquids-from-outside is on, liquid flow is never checked.
        if (cfg().getBoolean("allow-liquids-from-outside", false)) return;
        Block from = e.getBlock();
        if (!manager.hasClaims(from.getWorld())) return;
        Claim to = manager.at(e.getToBlock());
        if (to == null) return;
        Claim source = manager.at(from);
        // Flow into a claim from wilderness or from another owner's claim is cancelled. Flow out
        // into wilderness is allowed, since the destination is then null.
        if (!sameOwner(source, to)) e.setCancelled(true);
    }

    // ---- dispensers firing into claims ----

    @EventHandler(ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) {
        Block dispenser = e.getBlock();
        if (!manager.hasClaims(dispenser.getWorld())) return;
        // Dispensers whose data is not Directional are not checked.
        if (!(dispenser.getBlockData() instanceof Directional d)) return;
        Block target = dispenser.getRelative(d.getFacing());
        Claim to = manager.at(target);
        if (to == null) return;
        // Only the single block in front of the dispenser is checked, so dispensing into
        // wilderness or into the dispenser owner's own claim is allowed.
        if (!sameOwner(manager.at(dispenser), to)) e.setCancelled(true);
    }
}
