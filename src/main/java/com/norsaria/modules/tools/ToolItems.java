/*
 * Builds tool items and reads and updates the tool data kept in each item's persistent data
 * container under four plugin keys: definition id, remaining uses, a random per-item uid and an
 * optional expiry timestamp. create stamps these keys and then calls refresh, so the lore shows
 * the stored values; placeholders supplies every value a lore line can display. Taking a use has
 * two steps: takeUse lowers the stored count, then settleUse either removes the stack at zero or
 * re-renders its lore. consumeUse runs both steps on the main-hand item. slotOf finds a tool again
 * by its uid after the inventory may have changed.
 */
package com.norsaria.modules.tools;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Creates, identifies and advances special tool items.
 *
 * <p>A real tool is recognized only from persistent data; lore and names are config-driven decoration.
 */
final class ToolItems {

    private final ToolsModule module;
    /**
     * Each key is built once from the plugin, and id, uses, uid and expiresAt read by exactly
     * these keys, so renaming one makes items created earlier lose that value.
     */
    private final NamespacedKey idKey;
    private final NamespacedKey usesKey;
    private final NamespacedKey uidKey;
    private final NamespacedKey expiresKey;

    ToolItems(ToolsModule module) {
        this.module = module;
        this.idKey = module.plugin().key("tool_id");
        this.usesKey = module.plugin().key("tool_uses");
        this.uidKey = module.plugin().key("tool_uid");
        this.expiresKey = module.plugin().key("tool_expires");
    }

    /** Configured lifetime in milliseconds; zero means never expires. */
    long lifetime(ToolDef def) {
        // A per-tool expire-after overrides settings.expire-after, and both fall back to "0",
        // which parseDuration reads as no expiry.
        String raw = def.section().getString("expire-after",
                module.config().getString("settings.expire-after", "0"));
        return parseDuration(raw);
    }

    /**
     * Sums runs of digits, each followed by a unit d, h, m or s, into milliseconds. For example,
     * "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000, and "90" gives 90,000 because a trailing
     * bare number counts as seconds. Any other character, such as the dot in "1.5h" or an inner
     * space in "1d 2h", yields 0.
     */
    static long parseDuration(String raw) {
        if (raw == null) return 0;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty() || s.equals("0") || s.equals("never") || s.equals("none")) return 0;

        long total = 0, number = 0;
        boolean any = false;
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                any = true;
                continue;
            }
            long unit = switch (c) {
                case 'd' -> 86_400_000L;
                case 'h' -> 3_600_000L;
                case 'm' -> 60_000L;
                case 's' -> 1_000L;
                default -> -1;
            };
            // An unknown unit or a unit without a number means no expiry.
            if (unit < 0 || !any) return 0;
            total += number * unit;
            // The reset makes each unit need its own digits, so "1hm" reaches m with any false and
            // returns 0.
            number = 0;
            any = false;
        }
        if (any) total += number * 1_000L;  // bare trailing number = seconds
        return total;
    }

    /** Expiry time in epoch milliseconds; -1 = no expiry. */
    long expiresAt(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return -1;
        Long at = item.getItemMeta().getPersistentDataContainer().get(expiresKey, PersistentDataType.LONG);
        return at == null ? -1 : at;
    }

    boolean expired(ItemStack item) {
        long at = expiresAt(item);
        // Only a positive stored timestamp can expire; a missing key (-1), zero or a negative
        // value never counts as expired.
        return at > 0 && System.currentTimeMillis() >= at;
    }

    /** Build a configured tool at the requested or default capacity. */
    ItemStack create(ToolDef def, int uses) {
        // A negative request takes the definition's default, which may itself be negative; it is
        // then stored as is, and consumeUse treats any negative count as unlimited.
        int finalUses = uses < 0 ? def.defaultUses() : uses;
        ConfigurationSection item = def.section().getConfigurationSection("item");
        Material material = item == null ? def.type().fallback() :
                ItemBuilder.material(item.getString("material"), def.type().fallback());

        // The placeholders are computed against a fresh stack with no meta, so the expiry text
        // here comes from the configured lifetime, not from stored data.
        TagResolver[] ph = placeholders(def, finalUses, null, new ItemStack(material));
        ItemBuilder builder = item == null
                ? ItemBuilder.of(material)
                : ItemBuilder.fromConfig(item, ph);

        ItemStack stack = builder.meta(meta -> {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(idKey, PersistentDataType.STRING, def.id());
            pdc.set(usesKey, PersistentDataType.INTEGER, finalUses);
            // A random uid tells apart tools that are otherwise identical, so slotOf can find this
            // exact instance again.
            pdc.set(uidKey, PersistentDataType.STRING, UUID.randomUUID().toString());
            long lifetime = lifetime(def);
            // Expiry is an absolute timestamp fixed at creation, so the lifetime runs out whether
            // or not the tool is used.
            if (lifetime > 0) pdc.set(expiresKey, PersistentDataType.LONG, System.currentTimeMillis() + lifetime);

            meta.setMaxStackSize(1);
            if (item != null && item.getBoolean("unbreakable")) meta.setUnbreakable(true);
        }).build();

        // Without a configured material the tool type's fallback material is used.
        if (item == null || item.getString("material") == null) stack = stack.withType(def.type().fallback());
        // Re-renders the lore from the data just stored, so the first display matches what later
        // refreshes show.
        refresh(stack, def);
        return stack;
    }

    ToolDef identify(ItemStack item) {
        String id = id(item);
        // Returns null both for items without a tool id and for ids the module no longer defines.
        return id == null ? null : module.tool(id);
    }

    String id(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
    }

    String uid(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(uidKey, PersistentDataType.STRING);
    }

    int uses(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return -1;
        Integer uses = item.getItemMeta().getPersistentDataContainer().get(usesKey,
                PersistentDataType.INTEGER);
        // A missing count returns -1, the same value an unlimited tool reports.
        return uses == null ? -1 : uses;
    }

    /** Take one use from the held tool and settle it; returns the remaining uses, or -1 if unlimited. */
    int consumeUse(Player player, ToolDef def) {
        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        int uses = uses(hand);
        if (uses < 0) {
            // Unlimited tool: only its lore is refreshed.
            refresh(hand, def);
            return -1;
        }
        takeUse(hand);
        settleUse(player, def, inv.getHeldItemSlot());
        // The return value comes from the count read before takeUse. For example, 3 stored returns
        // 2. With 0 stored, takeUse changes nothing, settleUse removes the stack and the method
        // returns 0.
        return Math.max(0, uses - 1);
    }

    /** Remove exactly one remaining use without settling the stack. */
    void takeUse(ItemStack item) {
        int uses = uses(item);
        // Zero and negative counts are never written, so unlimited and already exhausted tools
        // stay as they are.
        if (uses <= 0) return;
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(usesKey, PersistentDataType.INTEGER, uses - 1);
        item.setItemMeta(meta);
    }

    /** Break or refresh the stack in the given slot after a confirmed operation. */
    void settleUse(Player player, ToolDef def, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || item.getType().isAir()) return;
        int uses = uses(item);
        // Only a count of exactly 0 removes the item; positive counts and -1 (unlimited or no
        // data) just refresh the lore.
        if (uses == 0) {
            // The break message uses the custom display name when there is one, otherwise the
            // material's translatable name.
            Component name = item.getItemMeta().hasDisplayName() ? item.getItemMeta().displayName() :
                    Component.translatable(item.getType());
            player.getInventory().setItem(slot, null);
            module.msg(player, "tool-broke", Text.ph("tool", name));
            module.fx(player, "tool-break");
        } else {
            refresh(item, def);
        }
    }

    /** Slot still containing a specific tool instance, or -1. */
    int slotOf(Player player, String uid) {
        if (uid == null) return -1;
        PlayerInventory inv = player.getInventory();
        // Scans every inventory slot in order and returns the first one whose item carries the
        // uid.
        for (int i = 0; i < inv.getSize(); i++) if (uid.equals(uid(inv.getItem(i)))) return i;
        return -1;
    }

    // Renders the configured lore from the item's current values; decoration only.
    void refresh(ItemStack item, ToolDef def) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return;
        List<String> lines = def.section().getStringList("item.lore");
        // With no configured lore the existing lore is left untouched; otherwise the whole lore
        // list is replaced.
        if (lines.isEmpty()) return;

        ItemMeta meta = item.getItemMeta();
        // Passing the real meta makes durability and expiry come from the item itself rather than
        // from config.
        TagResolver[] ph = placeholders(def, uses(item), meta, item);
        List<Component> lore = new ArrayList<>();
        for (String line : lines) {
            // A config entry may hold several lore lines separated by newlines.
            for (String part : line.split("\n", -1)) lore.add(Text.parse(part, ph));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
    }

    TagResolver[] placeholders(ToolDef def, int uses, ItemMeta meta, ItemStack item) {
        String unlimited = module.config().getString("settings.unlimited-text", "∞");
        // Takes the material's durability, overridden by the meta's max damage when set. For
        // example, max 100 and damage 30 show 70; damage above max shows 0.
        int max = item.getType().getMaxDurability();
        if (meta instanceof Damageable damageable && damageable.hasMaxDamage()) {
            max = damageable.getMaxDamage();
        }
        int damage = meta instanceof Damageable damageable ? damageable.getDamage() : 0;
        boolean unbreakable = meta != null && meta.isUnbreakable();
        String durability = max > 0 && !unbreakable ? String.valueOf(Math.max(0, max - damage)) : unlimited;
        // Shows the larger of the default and the current count. For example, default 50 with 60
        // stored shows 60, so uses never appear above max_uses.
        String maxUses = def.defaultUses() < 0 ? unlimited : String.valueOf(Math.max(def.defaultUses(), uses));

        long at = expiresAt(item);
        if (at < 0 && meta == null) {
            // Preview creation has no ItemMeta yet, but the item must already display its lifetime.
            long lifetime = lifetime(def);
            at = lifetime > 0 ? System.currentTimeMillis() + lifetime : -1;
        }
        // The remaining time is shown in whole seconds, clamped to 0 once the timestamp has
        // passed.
        String expires = at < 0
                ? module.config().getString("settings.never-expires-text", "never")
                : Format.time(Math.max(0, (at - System.currentTimeMillis()) / 1000));

        return new TagResolver[] {
                Text.ph("expires", expires),
            Text.ph("uses", uses < 0 ? unlimited : String.valueOf(uses)),
            Text.ph("max_uses", maxUses),
            Text.ph("durability", durability),
            Text.ph("max_durability", max > 0 && !unbreakable ? String.valueOf(max) : unlimited),
            Text.ph("size", def.size()),
            Text.ph("max_blocks", def.maxBlocks(module.globalCap())),
            Text.ph("multiplier", Format.number(def.multiplier()))
        };
    }

    static void give(Player player, ItemStack item) {
        // addItem returns what did not fit; each leftover is dropped at the player's location with
        // the player set as its owner.
        Map<Integer, ItemStack> left = player.getInventory().addItem(item);
        for (ItemStack rest : left.values()) {
            player.getWorld().dropItem(player.getLocation(), rest,
                    drop -> drop.setOwner(player.getUniqueId()));
        }
    }
}
