// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * An item's meta. It stands behind the meta interfaces that fit the item's type (every meta is
 * {@link Damageable}, as on a server); the plain values (names, model data, glint, colour, power...)
 * are kept by the {@link Stand} as properties, the rest here. Equality, copies and the byte form
 * cover both.
 */
public final class HostMeta implements Stand.Bound {

    /**
     * Only these thirteen types get BlockStateMeta in this stub; on Paper, other block-entity
     * items, such as signs and each coloured shulker box, get it too.
     */
    private static final Set<Material> BLOCK_STATES = EnumSet.of(Material.SPAWNER, Material.SHULKER_BOX,
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.FURNACE, Material.BLAST_FURNACE,
            Material.SMOKER, Material.HOPPER, Material.DROPPER, Material.DISPENSER, Material.BREWING_STAND,
            Material.BEACON);

    private final Material type;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Map<Enchantment, Integer> stored = new LinkedHashMap<>();
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final HostData data = new HostData();
    private Object self;

    private HostMeta(Material type) {
        this.type = type;
    }

    /** A fresh, empty meta of the kind the type carries. */
    public static ItemMeta of(Material type) {
        return (ItemMeta) Stand.ofTypes(types(type), new HostMeta(type));
    }

    private static Class<?>[] types(Material type) {
        String name = type.name();
        Class<?> kind = null;
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) kind = SkullMeta.class;
        else if (type == Material.FIREWORK_ROCKET) kind = FireworkMeta.class;
        else if (type == Material.BUNDLE) kind = BundleMeta.class;
        else if (type == Material.ENCHANTED_BOOK) kind = EnchantmentStorageMeta.class;
        else if (name.startsWith("LEATHER_") && type.getMaxStackSize() == 1) kind = LeatherArmorMeta.class;
        else if (name.endsWith("POTION") || type == Material.TIPPED_ARROW) kind = PotionMeta.class;
        else if (BLOCK_STATES.contains(type)) kind = BlockStateMeta.class;
        // Types with none of the kinds above get only Damageable here, even where Paper gives them
        // their own meta interface, such as BookMeta for written books or MapMeta for filled maps.
        return kind == null ? new Class<?>[] {Damageable.class} : new Class<?>[] {kind, Damageable.class};
    }

    @Override
    public void bind(Object self) {
        this.self = self;
    }

    // ---- what the meta interfaces call beyond kept properties

    public List<Component> lore() {
        List<?> lore = (List<?>) props().get("lore");
        return lore == null ? null : new ArrayList<>(lore.stream().map(Component.class::cast).toList());
    }

    public void lore(List<? extends Component> lore) {
        if (lore == null || lore.isEmpty()) props().remove("lore");
        else props().put("lore", List.copyOf(lore));
    }

    public void setUnbreakable(boolean unbreakable) {
        if (unbreakable) props().put("unbreakable", true);
        else props().remove("unbreakable");
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = stored.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean removeStoredEnchant(Enchantment enchantment) {
        return stored.remove(enchantment) != null;
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setDamage(int damage) {
        if (damage > 0) props().put("damage", damage);
        else props().remove("damage");
    }

    public boolean hasMaxDamage() {
        return type.getMaxDurability() > 0;
    }

    public int getMaxDamage() {
        return type.getMaxDurability();
    }

    public void addEffect(FireworkEffect effect) {
        List<Object> effects = new ArrayList<>((List<?>) props().getOrDefault("effects", List.of()));
        effects.add(effect);
        props().put("effects", List.copyOf(effects));
    }

    /** The head shows this player (kept as their profile). */
    public boolean setOwningPlayer(OfflinePlayer player) {
        if (player == null) props().remove("playerProfile");
        else props().put("playerProfile", Bukkit.createProfile(player.getUniqueId(), player.getName()));
        return true;
    }

    public ItemMeta clone() {
        return copyTo(type);
    }

    // ---- equality and copies

    /** The values kept by the Stand (names, lore, model data...), live. */
    Map<String, Object> props() {
        return Stand.of(self).props();
    }

    private ItemMeta copyTo(Material target) {
        ItemMeta proxy = of(target);
        HostMeta copy = backing(proxy);
        copy.props().putAll(props());
        copy.enchants.putAll(enchants);
        copy.stored.putAll(stored);
        copy.flags.addAll(flags);
        copy.data.values().putAll(data.values());
        return proxy;
    }

    /** Everything the meta holds, comparable with equals. */
    private Map<String, Object> state() {
        Map<String, Object> kept = new LinkedHashMap<>();
        props().forEach((k, v) -> {
            if (v instanceof PlayerProfile p) kept.put(k, Arrays.asList(p.getId(), p.getName()));
            else if (v != null) kept.put(k, v);
        });
        return Map.of("props", kept, "enchants", enchants, "stored", stored, "flags", flags, "data", data.values());
    }

    static HostMeta backing(ItemMeta meta) {
        return Stand.backing(meta);
    }

    /** A copy of the meta fitted to another type (what a stack keeps). */
    public static ItemMeta convert(ItemMeta meta, Material type) {
        return backing(meta).copyTo(type);
    }

    public static boolean isEmpty(ItemMeta meta) {
        if (meta == null) return true;
        HostMeta m = backing(meta);
        return m.props().values().stream().allMatch(Objects::isNull) && m.enchants.isEmpty() && m.stored.isEmpty()
                && m.flags.isEmpty() && m.data.isEmpty();
    }

    /** Whether two metas (null: none) hold the same. */
    public static boolean same(ItemMeta a, ItemMeta b) {
        if (isEmpty(a) || isEmpty(b)) return isEmpty(a) && isEmpty(b);
        return backing(a).state().equals(backing(b).state());
    }

    public static int hash(ItemMeta meta) {
        return backing(meta).state().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && Stand.backing(other) instanceof HostMeta && same((ItemMeta) self, other);
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    @Override
    public String toString() {
        return "ItemMeta" + state();
    }

    // ---- for the byte form

    Map<Enchantment, Integer> enchants() {
        return enchants;
    }

    Map<Enchantment, Integer> stored() {
        return stored;
    }

    Set<ItemFlag> flags() {
        return flags;
    }

    HostData data() {
        return data;
    }
}
