package com.norsaria.modules.claims;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The claim tool: a configurable item (default golden shovel) used to mark,
 * create, inspect, and resize claims.
 *
 * Controls:
 * <ul>
 *   <li><b>Right-click</b> — click two corners to create a claim, or right-click
 *       your own claim's corner to resize it.</li>
 *   <li><b>Left-click</b> — inspect the clicked claim, or show nearby claims.</li>
 *   <li><b>Shift + right-click</b> — clear a selection.</li>
 * </ul>
 *
 * The tool item is stamped with a persistent-data tag so it can't be smelted.
 */
final class ClaimTool implements Listener {

    private final ClaimsModule module;
    private final NamespacedKey toolKey;

    /** Pending first corners waiting for a second one. */
    private final Map<UUID, Corner> corners = new HashMap<>();
    /** Active resize operations (right-click the new corner to finish). */
    private final Map<UUID, Resize> resizing = new HashMap<>();

    /**
     * The world name is kept so a second corner in another world is never paired with this one.
     * Creation uses the lower of the two corner Ys.
     */
    private record Corner(String world, int x, int y, int z) {}
    /**
     * Holds the corner opposite the one grabbed. It stays put while the next clicked block becomes
     * the new corner.
     */
    private record Resize(int claimId, int fixedX, int fixedZ) {}

    ClaimTool(ClaimsModule module) {
        this.module = module;
        this.toolKey = module.plugin().key("claim_tool");
    }

    // --- Item -------------------------------------------------------------

    private ConfigurationSection cfg() {
        // A missing "tool" section is created, so the getters fall back to their defaults instead
        // of failing on null.
        ConfigurationSection c = module.config().getConfigurationSection("tool");
        return c != null ? c : module.config().createSection("tool");
    }

    /** The configured base material of the tool. */
    Material material() {
        return ItemBuilder.material(cfg().getString("material"), Material.GOLDEN_SHOVEL);
    }

    /** Whether the given stack is the claim tool. */
    boolean isTool(ItemStack stack) {
        // The material is checked first. The tag is only required when require-tagged-item is
        // true, so by default any stack of the tool material counts.
        if (stack == null || stack.getType() != material()) return false;
        if (!cfg().getBoolean("require-tagged-item", false)) return true;
        if (!stack.hasItemMeta()) return false;
        return stack.getItemMeta().getPersistentDataContainer().has(toolKey, PersistentDataType.BYTE);
    }

    /** A fresh tool stack built from the configured item definition. */
    ItemStack create() {
        ConfigurationSection item = cfg().getConfigurationSection("item");
        ItemBuilder b = item == null ? ItemBuilder.of(material()) : ItemBuilder.fromConfig(item);
        // The tag is always stamped, even when it isn't required, because smelt protection checks
        // for it.
        ItemStack stack = b.meta(meta -> meta.getPersistentDataContainer()
                .set(toolKey, PersistentDataType.BYTE, (byte) 1)).build();
        // The item definition may name another material. Forcing the configured one keeps isTool
        // matching the stacks this method creates.
        if (stack.getType() != material()) stack = stack.withType(material());
        return stack;
    }

    /** Clears any pending selection or resize. */
    void cancel(Player player) {
        corners.remove(player.getUniqueId());
        resizing.remove(player.getUniqueId());
    }

    /** Begins resizing {@code claim} from the given corner; the next right-click finishes it. */
    void startResize(Player player, Claim claim, int cornerX, int cornerZ) {
        // Fixes the corner opposite the clicked one. For a claim spanning x 0..10, clicking x=0
        // fixes x=10. A coordinate matching neither bound fixes minX.
        int fixedX = cornerX == claim.minX() ? claim.maxX() : claim.minX();
        int fixedZ = cornerZ == claim.minZ() ? claim.maxZ() : claim.minZ();
        // A pending creation corner is dropped so the next right-click finishes the resize, not a
        // creation.
        corners.remove(player.getUniqueId());
        resizing.put(player.getUniqueId(), new Resize(claim.id(), fixedX, fixedZ));
        module.msg(player, "resize-started", module.service().placeholders(claim));
        module.sound(player, "resize-start");
        module.visuals().show(player, claim, ClaimVisuals.Style.RESIZE);
    }

    // --- Interaction ------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onUse(PlayerInteractEvent e) {
        // Only main-hand events are handled, so the off-hand copy of the same click is ignored.
        if (e.getHand() != EquipmentSlot.HAND || !isTool(e.getItem())) return;
        Player player = e.getPlayer();
        // Without permission the event is left untouched and the item behaves normally.
        if (!player.hasPermission("core.claims")) return;

        Action action = e.getAction();
        // Pressure plates etc. are fine to trigger normally.
        if (action == Action.PHYSICAL) return;

        // Inspect (left click).
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            if (!cfg().getBoolean("left-click-inspect", true)) return;
            inspect(player, e.getClickedBlock());
            return;
        }

        // Right clicks are cancelled so the tool never alters the clicked block.
        e.setUseItemInHand(Event.Result.DENY);
        e.setUseInteractedBlock(Event.Result.DENY);
        e.setCancelled(true);

        // Sneaking only cancels when something is pending. Otherwise it falls through to a normal
        // right-click.
        if (player.isSneaking() && cfg().getBoolean("sneak-cancels", true)) {
            if (corners.containsKey(player.getUniqueId()) || resizing.containsKey(player.getUniqueId())) {
                cancel(player);
                module.visuals().hide(player);
                module.msg(player, "selection-cancelled");
                module.sound(player, "click");
                return;
            }
        }

        // Right click: prefer the block they clicked, else the block they are
        // aiming at (ray-trace up to max-distance) so the tool works at range.
        Block target = e.getClickedBlock();
        if (target == null) {
            // The range never drops below 5. For example, max-distance 2 gives 5.
            int range = Math.max(5, cfg().getInt("max-distance", 100));
            // NEVER lets the ray pass through fluids, so aiming at water picks the block beneath
            // it.
            target = player.getTargetBlockExact(range, FluidCollisionMode.NEVER);
        }
        if (target == null) {
            module.msg(player, "tool-too-far");
            module.sound(player, "error");
            return;
        }
        rightClick(player, target);
    }

    private void rightClick(Player player, Block block) {
        World world = block.getWorld();
        if (module.worldDisabled(world)) {
            module.msg(player, "world-disabled");
            module.sound(player, "error");
            return;
        }
        UUID uuid = player.getUniqueId();
        int x = block.getX(), z = block.getZ();

        // 1) Finish an in-progress resize.
        Resize resize = resizing.remove(uuid);
        if (resize != null) {
            Claim claim = module.manager().get(resize.claimId());
            if (claim == null || !claim.worldName().equals(world.getName())) {
                module.msg(player, "resize-cancelled");
                module.sound(player, "error");
                return;
            }
            boolean done = module.service().resize(player, claim, resize.fixedX(), resize.fixedZ(), x, z);
            if (!done) {
                // Stay in resize mode so they can correct the corner instead of re-grabbing.
                resizing.put(uuid, resize);
            }
            return;
        }

        // 2) Clicking your own claim's corner starts a resize.
        Claim here = module.manager().at2D(world, x, z);
        Corner pending = corners.get(uuid);
        // A claim click only starts a resize or shows info when no corner is pending. With a
        // pending corner, the click completes the creation below.
        if (here != null && pending == null) {
            if (here.isCorner(x, z) && module.isOwnerOrAdmin(player, here)) {
                startResize(player, here, x, z);
                return;
            }
            // Otherwise, show them the claim they clicked.
            module.visuals().show(player, here, module.visuals().styleFor(player, here));
            String key = here.isAdmin() ? "tool-admin-claim"
                    : (here.isOwner(uuid) ? "tool-own-claim" : "tool-other-claim");
            module.msg(player, key, module.service().placeholders(here));
            module.sound(player, "click");
            return;
        }

        // 3) Complete a creation.
        if (pending != null && pending.world().equals(world.getName())) {
            Claim created = module.service().create(player, world, pending.x(), pending.z(), x, z,
                    Math.min(pending.y(), block.getY()), module.adminMode(player));
            // On failure the first corner is kept, so the player can try a different second
            // corner.
            if (created != null) corners.remove(uuid);
            return;
        }

        // 4) Place the first corner.
        boolean admin = module.adminMode(player);
        // The limit is checked only when placing the first corner, and admin mode skips it
        // entirely.
        if (!admin && module.manager().owned(uuid).size() >= module.claimLimit(player)) {
            module.msg(player, "limit-reached", Text.ph("limit", module.limitText(module.claimLimit(player))));
            module.sound(player, "error");
            return;
        }
        corners.put(uuid, new Corner(world.getName(), x, block.getY(), z));
        module.msg(player, admin ? "admin-corner-set" : "corner-set",
                Text.ph("x", x), Text.ph("y", block.getY()), Text.ph("z", z),
                Text.ph("remaining", module.remainingBlocks(uuid)));
        module.sound(player, "corner");
        // Immediately show the marked corner where the player actually pointed.
        module.visuals().showCorner(player, x, z, ClaimVisuals.Style.SELECTION);
    }

    private void inspect(Player player, Block clicked) {
        Claim claim = clicked == null ? null : module.manager().at2D(clicked.getWorld(), clicked.getX(), clicked.getZ());
        if (claim != null) {
            module.visuals().show(player, claim, module.visuals().styleFor(player, claim));
            module.msg(player, "inspect-claim", module.service().placeholders(claim));
        } else {
            module.visuals().showNearby(player);
            module.msg(player, "inspect-nearby", Text.ph("remaining", module.remainingBlocks(player.getUniqueId())));
        }
        module.sound(player, "click");
    }

    // --- Block-break passthrough ------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // In creative, left-clicking would otherwise break blocks. Cancel it so
        // the tool only ever inspects.
        Player player = e.getPlayer();
        // Only creative is checked, and only while left-click inspect is enabled. Breaking with
        // the tool in other modes proceeds.
        if (player.getGameMode() == GameMode.CREATIVE
                && isTool(player.getInventory().getItemInMainHand())
                && cfg().getBoolean("left-click-inspect", true)) {
            e.setCancelled(true);
        }
    }

    // --- Hold visualization -----------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onHold(PlayerItemHeldEvent e) {
        if (!cfg().getBoolean("show-on-hold", true)) return;
        Player player = e.getPlayer();
        if (!player.hasPermission("core.claims")) return;
        // The event fires before the held slot changes, so the item is read from the new slot.
        ItemStack stack = player.getInventory().getItem(e.getNewSlot());
        if (!isTool(stack) || module.worldDisabled(player.getWorld())) return;
        UUID uuid = player.getUniqueId();
        Text.actionBar(player, module.raw("tool-hold"),
                Text.ph("remaining", module.remainingBlocks(uuid)),
                Text.ph("used", module.manager().used(uuid)),
                Text.ph("total", module.data(uuid).blocks));
        module.visuals().showNearby(player);
    }

    // --- Smelt protection -------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onSmelt(FurnaceSmeltEvent e) {
        ItemStack source = e.getSource();
        // The tag is checked rather than the material, so only stacks stamped as the tool are kept
        // out of furnaces.
        if (source.hasItemMeta() && source.getItemMeta().getPersistentDataContainer()
                .has(toolKey, PersistentDataType.BYTE)) {
            e.setCancelled(true);
        }
    }

    // --- Cleanup -----------------------------------------------------------

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // Pending corners and resizes are in-memory and world-bound. Clearing them here drops
        // stale state and keeps the maps from growing.
        cancel(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        cancel(e.getPlayer());
    }
}
