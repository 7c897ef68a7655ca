/*
 * Right-clicking a crop, or the block under it, with a harvester tool harvests the fully grown
 * crops in a box around it. onInteract checks the tool, the per-player cooldown and permission,
 * then harvest walks the box, taking at most one mature crop per column, and harvestOne fires a
 * BlockBreakEvent for each so that other plugins can veto it. Crops are optionally replanted at
 * age 0, paying one seed from their drops, and the loot goes either into the inventory or onto the
 * ground. The harvesting flag ignores interact events that arrive while a harvest is in progress.
 */
package com.norsaria.modules.tools;

import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Harvester: right-click a crop to harvest the mature crops around it. */
final class FarmTools implements Listener {

    /**
     * Maps each crop block to the item used to replant it, and serves as the default crop set when
     * the tool lists no crops; an unlisted crop uses its own material as the seed.
     */
    private static final Map<Material, Material> SEEDS = new EnumMap<>(Material.class);

    static {
        SEEDS.put(Material.WHEAT, Material.WHEAT_SEEDS);
        SEEDS.put(Material.CARROTS, Material.CARROT);
        SEEDS.put(Material.POTATOES, Material.POTATO);
        SEEDS.put(Material.BEETROOTS, Material.BEETROOT_SEEDS);
        SEEDS.put(Material.NETHER_WART, Material.NETHER_WART);
    }

    private final ToolsModule module;
    /**
     * Last harvest time per player in milliseconds, cleared on quit.
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();
    /**
     * A single flag shared by all players, not a per-player one.
     */
    private boolean harvesting;

    FarmTools(ToolsModule module) {this.module = module;}

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastUse.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND || harvesting) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        Player player = event.getPlayer();
        ToolDef def = module.items().identify(player.getInventory().getItemInMainHand());
        if (def == null || def.type() != ToolType.HARVESTER) return;
        if (module.expireHeld(player)) return;

        Set<Material> crops = def.materials("crops");
        // If the tool names no crops, the crops that have a SEEDS entry are used.
        if (crops.isEmpty()) crops = SEEDS.keySet();
        // Right-clicking can land either on the crop or on the soil under it.
        Block center = crops.contains(clicked.getType()) ? clicked
                : clicked.getRelative(0, 1, 0);
        if (!crops.contains(center.getType())) return;

        // The click is cancelled before the permission check, so even a refused click does not
        // reach vanilla handling.
        event.setCancelled(true);   // the click is handled here
        if (!module.canUse(player, def, true)) return;

        long now = System.currentTimeMillis();
        Long last = lastUse.get(player.getUniqueId());
        // The time is stored before harvesting, so a click that harvests nothing still starts the
        // cooldown.
        if (last != null && now - last < def.cooldownMs()) return;
        lastUse.put(player.getUniqueId(), now);

        int count = harvest(player, center, def, crops);
        if (count <= 0) return;

        // Wear is applied once per use, not per crop; a negative config value counts as 0.
        int damage = Math.max(0, def.section().getInt("durability-per-use", 1));
        if (damage > 0) player.damageItemStack(EquipmentSlot.HAND, damage);
        module.fx(center.getLocation().toCenterLocation(), def.type().effect());
        Text.actionBar(player, module.raw("harvest-done"), Text.ph("count", count));
        // The use is consumed only if the hand still holds a tool with this exact definition.
        if (module.items().identify(player.getInventory().getItemInMainHand()) == def) {
            module.items().consumeUse(player, def);
        }
    }

    private int harvest(Player player, Block center, ToolDef def, Set<Material> crops) {
        int radius = def.radius();
        // vertical is clamped to 0..2 layers above and below the centre.
        int vertical = Math.max(0, Math.min(2, def.section().getInt("vertical", 1)));
        // The box size caps the count: with radius 2 and vertical 1 it is 5*5*3 = 75, further
        // limited by the global cap.
        int max = Math.min(module.globalCap(),
                (2 * radius + 1) * (2 * radius + 1) * (2 * vertical + 1));
        boolean replant = def.flag("replant", true);
        boolean consumeSeed = def.flag("consume-seed", true);
        boolean toInventory = def.flag("drops-to-inventory", true);
        ItemStack tool = player.getInventory().getItemInMainHand();

        List<ItemStack> loot = new ArrayList<>();
        int count = 0;
        harvesting = true;
        try {
            for (int x = -radius; x <= radius && count < max; x++) {
                for (int z = -radius; z <= radius && count < max; z++) {
                    for (int y = -vertical; y <= vertical; y++) {
                        Block block = center.getRelative(x, y, z);
                        if (!crops.contains(block.getType())) continue;
                        if (!(block.getBlockData() instanceof Ageable age)
                                || age.getAge() < age.getMaximumAge()) continue;
                        List<ItemStack> drops = harvestOne(player, block, age, tool, replant, consumeSeed);
                        if (drops == null) continue; // the break event was cancelled
                        count++;
                        if (toInventory) loot.addAll(drops);
                        else drops.forEach(drop -> block.getWorld()
                                .dropItemNaturally(block.getLocation().toCenterLocation(), drop));
                        // After one harvest the column is left, so at most one crop per x-z
                        // position is taken.
                        break; // one crop per column
                    }
                }
            }
        } finally {
            harvesting = false;
        }
        // Loot is handed over only after the loop and after the flag is cleared.
        for (ItemStack item : loot) ToolItems.give(player, item);
        return count;
    }

    /** Harvests one crop, respecting region protection - the real event asks first. */
    private List<ItemStack> harvestOne(Player player, Block block, Ageable age,
                                       ItemStack tool, boolean replant, boolean consumeSeed) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        // Crops give no experience from this break.
        event.setExpToDrop(0); // crops give no XP
        if (!event.callEvent()) return null;

        List<ItemStack> drops = new ArrayList<>();
        if (event.isDropItems()) {
            // Drops are computed from the ripe block before it is reset, so they are the full
            // mature drops.
            for (ItemStack drop : block.getDrops(tool, player)) {
                if (drop != null && !drop.getType().isAir()) drops.add(drop);
            }
        }
        Material type = block.getType();
        BlockData before = block.getBlockData();
        if (replant) {
            if (consumeSeed) takeSeed(drops, SEEDS.getOrDefault(type, type));
            // The same Ageable object read by the caller is reset to age 0, so the other block
            // properties are kept.
            age.setAge(0);
            block.setBlockData(age);
        } else {
            block.setType(Material.AIR);
        }
        // The particles use the block data from before the reset, so they show the ripe crop.
        block.getWorld().spawnParticle(Particle.BLOCK,
                block.getLocation().toCenterLocation(), 8, 0.25, 0.25, 0.25, 0.0, before);
        return drops;
    }

    /** Removes one seed from the drops to pay for the replant. */
    private static void takeSeed(List<ItemStack> drops, Material seed) {
        for (ItemStack drop : drops) {
            if (drop.getType() != seed) continue;
            // Only the first stack holding the seed is reduced; if no drop holds the seed, the
            // replant costs nothing.
            drop.setAmount(drop.getAmount() - 1);
            if (drop.getAmount() <= 0) drops.remove(drop);
            return;
        }
    }
}
