package com.norsaria.modules.stacker;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Creates and reads stacked-spawner items (a spawner of the mob type in the block-state meta). */
final class SpawnerItems {

    private final StackerModule module;
    private final NamespacedKey typeKey;

    SpawnerItems(StackerModule module) {
        this.module = module;
        // Items carrying this tag are read by it. Renaming the key makes existing items fall back
        // to the vanilla block-state path.
        this.typeKey = module.key("spawner_type");
    }

    /** A spawner item of {@code type}, stamped {@code amount}, built from the config template. */
    ItemStack create(EntityType type, int amount) {
        ConfigurationSection section = module.config().getConfigurationSection("spawner-item");
        String typeName = module.mobName(type);
        TagResolver typePh = Text.phParsed("type", typeName);

        ItemBuilder builder = ItemBuilder.of(Material.SPAWNER);
        // Without a spawner-item section, the default name is used, with no lore and no glow.
        builder.name(section == null ? "<yellow><type> Spawner" : section.getString("name", "<yellow><type> Spawner"), typePh);
        List<String> lore = section == null ? List.of() : section.getStringList("lore");
        if (!lore.isEmpty()) {
            builder.lore(lore, typePh);
        }
        if (section != null && section.getBoolean("glow")) {
            builder.glow();
        }
        builder.meta(meta -> {
            // readType reverses this with valueOf. A stored name that no longer matches a type
            // yields null and does not fall back to the block state.
            meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.name());
            if (meta instanceof BlockStateMeta stateMeta) {
                BlockState held = stateMeta.getBlockState();
                if (held instanceof CreatureSpawner spawner) {
                    spawner.setSpawnedType(type);
                    // The held block state must be written back, or the mob type is not kept in
                    // the meta.
                    stateMeta.setBlockState(spawner);
                }
            }
        });

        ItemStack item = builder.build();
        // The amount is clamped to one item stack, at least 1. Larger amounts must be split by the
        // caller.
        item.setAmount(Math.max(1, Math.min(item.getMaxStackSize(), amount)));
        return item;
    }

    /**
     * The mob type a spawner item carries, or {@code null} if it is not a spawner item. Our own items
     * are read from their PDC tag first; a vanilla spawner item is accepted as a fallback unless
     * {@code spawners.accept-vanilla-items} is off.
     */
    EntityType readType(ItemStack item) {
        if (item == null || item.getType() != Material.SPAWNER || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String stored = meta.getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
        if (stored != null) {
            try {
                return EntityType.valueOf(stored.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        // This is only reached for spawner items without our tag.
        if (!module.config().getBoolean("spawners.accept-vanilla-items", true)) {
            return null;
        }
        if (meta instanceof BlockStateMeta stateMeta && stateMeta.hasBlockState()) {
            BlockState state = stateMeta.getBlockState();
            if (state instanceof CreatureSpawner spawner) {
                return spawner.getSpawnedType();
            }
        }
        return null;
    }
}
