// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The host's part for items: inventories and the views players have open, the cursor, clicks and
 * closing (which fire the events a server fires), and the server's recipes.
 */
public final class Items {

    /** What the host keeps for one player (by UUID, so it outlives a login). */
    private static final class Seat {
        HumanEntity player;
        PlayerInventory inventory;
        Inventory enderChest;
        Inventory crafting;
        InventoryView open;
        ItemStack cursor;
    }

    private final Host host;
    private final Map<UUID, Seat> seats = new ConcurrentHashMap<>();
    private final List<Recipe> recipes = new ArrayList<>();

    Items(Host host) {
        this.host = host;
        addRecipes();
    }

    // --- Server members

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return inventory(holder, InventoryType.CHEST, size, title, null);
    }

    /** The recipes whose result is of the item's type. */
    public List<Recipe> getRecipesFor(ItemStack result) {
        List<Recipe> found = new ArrayList<>();
        for (Recipe recipe : recipes) {
            if (recipe.getResult().getType() == result.getType()) found.add(recipe);
        }
        return found;
    }

    // --- inventories

    /** A new inventory; {@code location} is where its block stands (null for menus). */
    public Inventory inventory(InventoryHolder holder, InventoryType type, int size, Component title, Location location) {
        Component name = title != null ? title : Component.text(type == InventoryType.CHEST ? "Chest" : Texts.pretty(type.name()));
        return Stand.of(Inventory.class, new HostInventory(type, size, holder, name, location));
    }

    private Seat seat(HumanEntity player) {
        Seat seat = seats.computeIfAbsent(player.getUniqueId(), id -> new Seat());
        synchronized (seat) {
            if (seat.inventory == null || seat.player != player) {
                seat.player = player;
                if (seat.inventory == null) {
                    seat.inventory = Stand.of(PlayerInventory.class, new HostPlayerInventory(player));
                    seat.enderChest = inventory(null, InventoryType.ENDER_CHEST, 27, Component.text("Ender Chest"), null);
                    seat.crafting = inventory(null, InventoryType.CRAFTING, 5, Component.text("Crafting"), null);
                }
                HostInventory own = Stand.backing(seat.inventory);
                own.holder = player instanceof InventoryHolder holder ? holder : null;
            }
        }
        return seat;
    }

    /** The player's inventory (the same one across logins). */
    public PlayerInventory playerInventory(HumanEntity player) {
        return seat(player).inventory;
    }

    public Inventory enderChest(HumanEntity player) {
        return seat(player).enderChest;
    }

    /** The player's equipment: their hands and armour slots. */
    public EntityEquipment equipment(HumanEntity player) {
        return Stand.of(EntityEquipment.class, (Object) Stand.backing(playerInventory(player)));
    }

    // --- views

    InventoryView view(HumanEntity player, Inventory top, Component title) {
        return Stand.of(InventoryView.class, new HostView(this, player, top, playerInventory(player), title));
    }

    /** The open view: a menu, or the player's own inventory with its crafting grid. */
    public InventoryView openView(HumanEntity player) {
        Seat seat = seat(player);
        return seat.open != null ? seat.open : view(player, seat.crafting, Component.text("Crafting"));
    }

    /** Opens the inventory (closing any open menu first); null when a listener cancels the opening. */
    public InventoryView open(HumanEntity player, Inventory inventory) {
        HostInventory top = Stand.backing(inventory);
        InventoryView view = view(player, inventory, top.title);
        return open(player, view) ? view : null;
    }

    /** Opens a built view; false when a listener cancels the opening. */
    public boolean open(HumanEntity player, InventoryView view) {
        close(player);
        InventoryOpenEvent event = host.events.call(new InventoryOpenEvent(view.getTopInventory()));
        if (event.isCancelled()) return false;
        seat(player).open = view;
        HostInventory top = Stand.backing(view.getTopInventory());
        top.viewers.add(player);
        return true;
    }

    /** Closes the open menu, if any (InventoryCloseEvent); what is on the cursor goes back to the inventory. */
    public void close(HumanEntity player) {
        Seat seat = seat(player);
        InventoryView view = seat.open;
        if (view == null) return;
        host.events.call(new InventoryCloseEvent(view.getTopInventory(), player));
        if (seat.open == view) seat.open = null;
        HostInventory top = Stand.backing(view.getTopInventory());
        top.viewers.remove(player);
        ItemStack cursor = seat.cursor;
        seat.cursor = null;
        // Any leftover that addItem returns is not used, so an item that does not fit is lost,
        // unlike the game, which drops the carried item at the player's feet when the inventory
        // has no room for it.
        if (cursor != null && !cursor.isEmpty()) seat.inventory.addItem(cursor);
    }

    /** The item on the player's cursor; an empty stack when there is none. */
    public ItemStack cursor(HumanEntity player) {
        ItemStack cursor = seat(player).cursor;
        return cursor == null || cursor.isEmpty() ? ItemStack.empty() : cursor;
    }

    public void setCursor(HumanEntity player, ItemStack item) {
        seat(player).cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    // --- actions

    /**
     * The player clicks a raw slot of the open view: InventoryClickEvent, and unless it is cancelled
     * the item moves as that click moves it (left: take, put or swap the whole stack; right: take half
     * or put one; shift: to the other inventory).
     */
    public void click(Player player, int rawSlot, ClickType click) {
        InventoryView view = openView(player);
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        ItemStack cursor = cursor(player);
        InventoryAction action = action(view, clicked, click, current, cursor);
        // Every slot of the top inventory is reported as CONTAINER, unlike the server, which
        // reports RESULT, CRAFTING or FUEL for the matching slots of crafting grids and furnaces.
        InventoryType.SlotType slotType = clicked == null ? InventoryType.SlotType.OUTSIDE
                : clicked == view.getTopInventory() ? InventoryType.SlotType.CONTAINER
                : slot < 9 ? InventoryType.SlotType.QUICKBAR
                : slot < 36 ? InventoryType.SlotType.CONTAINER : InventoryType.SlotType.ARMOR;
        InventoryClickEvent event = host.events.call(new InventoryClickEvent(view.getTopInventory(), player,
                clicked, slotType, slot, click, action, current, cursor));
        if (clicked != null && event.getCurrentItem() != current) clicked.setItem(slot, event.getCurrentItem());
        if (event.isCancelled() || clicked == null) return;
        current = clicked.getItem(slot);
        int max = current == null ? 0 : Math.min(64, current.getMaxStackSize());
        switch (action) {
            case PICKUP_ALL -> {
                setCursor(player, current);
                clicked.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                setCursor(player, current.asQuantity(half));
                current.setAmount(current.getAmount() - half);
                clicked.setItem(slot, current);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int room = current == null ? Math.min(64, cursor.getMaxStackSize()) : max - current.getAmount();
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                clicked.setItem(slot, cursor.asQuantity((current == null ? 0 : current.getAmount()) + moved));
                setCursor(player, cursor.asQuantity(cursor.getAmount() - moved));
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(slot, cursor);
                setCursor(player, current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current.clone());
                clicked.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            default -> { }
        }
    }

    /** The player selects hotbar slot {@code slot} (0-8): PlayerItemHeldEvent, then the slot is held unless cancelled. */
    public void hold(Player player, int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slots are 0 to 8.");
        PlayerInventory inventory = player.getInventory();
        if (!host.events.call(new PlayerItemHeldEvent(player, slot)).isCancelled()) {
            inventory.setHeldItemSlot(slot);
        }
    }

    /**
     * The player picks up the dropped items within reach (1.5 blocks): EntityPickupItemEvent for each, then
     * unless it is cancelled the stack goes into the inventory and what fitted leaves the ground.
     */
    public void pickup(Player player) {
        for (Item item : player.getWorld().getNearbyEntitiesByType(Item.class, player.getLocation(), 1.5)) {
            if (!item.isValid() || !item.canPlayerPickup()
                    || host.events.call(new EntityPickupItemEvent(player, item)).isCancelled() || !item.isValid()) continue;
            Map<Integer, ItemStack> left = player.getInventory().addItem(item.getItemStack().clone());
            if (left.isEmpty()) item.remove();
            else item.setItemStack(left.values().iterator().next());
        }
    }

    private static InventoryAction action(InventoryView view, Inventory clicked, ClickType click, ItemStack current,
            ItemStack cursor) {
        // A click outside the view does nothing here, unlike the game, where a left click outside
        // with an item on the cursor drops that stack and a right click drops one item of it.
        if (clicked == null) return InventoryAction.NOTHING;
        boolean similar = current != null && current.isSimilar(cursor);
        boolean room = similar && current.getAmount() < Math.min(64, current.getMaxStackSize());
        return switch (click) {
            case LEFT -> cursor.isEmpty() ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                    : current == null ? InventoryAction.PLACE_ALL
                    : similar ? (room ? InventoryAction.PLACE_SOME : InventoryAction.NOTHING)
                    : InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT -> cursor.isEmpty() ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_HALF)
                    : current == null || room ? InventoryAction.PLACE_ONE
                    : similar ? InventoryAction.NOTHING : InventoryAction.SWAP_WITH_CURSOR;
            // With no menu open, a shift-click does nothing, unlike the game, where shift-clicking
            // inside the player's own inventory moves the stack between the hotbar and the main
            // slots, or onto an armour slot.
            case SHIFT_LEFT, SHIFT_RIGHT -> current == null || view.getType() == InventoryType.CRAFTING
                    ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            // Number keys, dropping, double-clicking, middle-clicking and the other click types
            // all give NOTHING, unlike the game, where for example a number key swaps the slot
            // with that hotbar slot and the drop key throws the item out.
            default -> InventoryAction.NOTHING;
        };
    }

    /** The open menu's title and filled slots, the player's inventory (by raw slot of the view) and cursor. */
    public String describe(Player player) {
        Seat seat = seat(player);
        InventoryView view = openView(player);
        StringBuilder out = new StringBuilder();
        if (seat.open != null) {
            Inventory top = view.getTopInventory();
            out.append("Menu \"").append(Texts.plain(view.title())).append("\" (").append(top.getSize())
                    .append(" slots):\n");
            for (int i = 0; i < top.getSize(); i++) {
                if (top.getItem(i) != null) out.append("  ").append(i).append(": ").append(describe(top.getItem(i))).append('\n');
            }
        } else {
            out.append("No menu open.\n");
        }
        PlayerInventory own = seat.inventory;
        out.append("Inventory of ").append(player.getName()).append(" (holding hotbar slot ")
                .append(own.getHeldItemSlot()).append("):\n");
        boolean[] shown = new boolean[own.getSize()];
        for (int raw = 0; raw < view.countSlots(); raw++) {
            if (view.getInventory(raw) != own) continue;
            int slot = view.convertSlot(raw);
            shown[slot] = true;
            ItemStack item = own.getItem(slot);
            if (item != null) out.append("  ").append(raw).append(" (slot ").append(slot).append("): ").append(describe(item)).append('\n');
        }
        for (int slot = 0; slot < shown.length; slot++) {
            if (!shown[slot] && own.getItem(slot) != null) {
                out.append("  slot ").append(slot).append(": ").append(describe(own.getItem(slot))).append('\n');
            }
        }
        if (seat.cursor != null) out.append("Cursor: ").append(describe(seat.cursor)).append('\n');
        return out.toString().stripTrailing();
    }

    /** One item as text: type, amount, custom name, lore and enchantments. */
    public static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder().append(item.getType().name()).append(" x").append(item.getAmount());
        if (!item.hasItemMeta()) return out.toString();
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) out.append(" \"").append(Texts.plain(meta.displayName())).append('"');
        if (meta.hasLore()) {
            out.append(" [").append(String.join(" / ", meta.lore().stream().map(Texts::plain).toList())).append(']');
        }
        meta.getEnchants().forEach((e, level) -> out.append(' ').append(e.getKey().getKey()).append(' ').append(level));
        return out.toString();
    }

    // --- recipes

    /** A handful of the game's recipes, one or more of each kind the recipe menu shows. */
    private void addRecipes() {
        // Only the recipes added here exist, so getRecipesFor finds only these, unlike a server,
        // which also holds every other recipe of the game.
        RecipeChoice planks = new RecipeChoice.MaterialChoice(Material.OAK_PLANKS, Material.SPRUCE_PLANKS,
                Material.BIRCH_PLANKS, Material.JUNGLE_PLANKS, Material.ACACIA_PLANKS, Material.DARK_OAK_PLANKS,
                Material.MANGROVE_PLANKS, Material.CHERRY_PLANKS, Material.CRIMSON_PLANKS, Material.WARPED_PLANKS);
        for (Material metal : List.of(Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND, Material.EMERALD)) {
            Material block = Material.valueOf(metal.name().replace("_INGOT", "") + "_BLOCK");
            recipes.add(new ShapedRecipe(key(block), new ItemStack(block)).shape("###", "###", "###")
                    .setIngredient('#', metal));
            recipes.add(new ShapelessRecipe(key(metal.name() + "_from_" + block.name()), new ItemStack(metal, 9))
                    .addIngredient(1, block));
        }
        recipes.add(new ShapedRecipe(key(Material.DIAMOND_PICKAXE), new ItemStack(Material.DIAMOND_PICKAXE))
                .shape("DDD", " S ", " S ").setIngredient('D', Material.DIAMOND).setIngredient('S', Material.STICK));
        recipes.add(new ShapedRecipe(key(Material.CHEST), new ItemStack(Material.CHEST))
                .shape("###", "# #", "###").setIngredient('#', planks));
        recipes.add(new ShapedRecipe(key(Material.STICK), new ItemStack(Material.STICK, 4))
                .shape("#", "#").setIngredient('#', planks));
        recipes.add(new ShapedRecipe(key(Material.TORCH), new ItemStack(Material.TORCH, 4)).shape("C", "S")
                .setIngredient('C', new RecipeChoice.MaterialChoice(Material.COAL, Material.CHARCOAL))
                .setIngredient('S', Material.STICK));
        recipes.add(new ShapelessRecipe(key(Material.OAK_PLANKS), new ItemStack(Material.OAK_PLANKS, 4))
                .addIngredient(1, Material.OAK_LOG));
        RecipeChoice rawIron = new RecipeChoice.MaterialChoice(Material.RAW_IRON);
        recipes.add(new FurnaceRecipe(key("iron_ingot_from_smelting_raw_iron"), new ItemStack(Material.IRON_INGOT), rawIron));
        recipes.add(new BlastingRecipe(key("iron_ingot_from_blasting_raw_iron"), new ItemStack(Material.IRON_INGOT), rawIron));
        recipes.add(new FurnaceRecipe(key(Material.GLASS), new ItemStack(Material.GLASS),
                new RecipeChoice.MaterialChoice(Material.SAND, Material.RED_SAND)));
        recipes.add(new FurnaceRecipe(key(Material.STONE), new ItemStack(Material.STONE),
                new RecipeChoice.MaterialChoice(Material.COBBLESTONE)));
        RecipeChoice beef = new RecipeChoice.MaterialChoice(Material.BEEF);
        recipes.add(new FurnaceRecipe(key(Material.COOKED_BEEF), new ItemStack(Material.COOKED_BEEF), beef));
        recipes.add(new SmokingRecipe(key("cooked_beef_from_smoking"), new ItemStack(Material.COOKED_BEEF), beef));
        recipes.add(new CampfireRecipe(key("cooked_beef_from_campfire_cooking"), new ItemStack(Material.COOKED_BEEF), beef));
        recipes.add(new StonecuttingRecipe(key("stone_bricks_from_stone_stonecutting"), new ItemStack(Material.STONE_BRICKS),
                new RecipeChoice.MaterialChoice(Material.STONE)));
        recipes.add(new ShapedRecipe(key(Material.STONE_BRICKS), new ItemStack(Material.STONE_BRICKS, 4))
                .shape("##", "##").setIngredient('#', Material.STONE));
        recipes.add(new SmithingTransformRecipe(key("netherite_pickaxe_smithing"), new ItemStack(Material.NETHERITE_PICKAXE),
                new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                new RecipeChoice.MaterialChoice(Material.DIAMOND_PICKAXE),
                new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)));
    }

    private static NamespacedKey key(Material result) {
        return key(result.name());
    }

    private static NamespacedKey key(String name) {
        return NamespacedKey.minecraft(name.toLowerCase(java.util.Locale.ROOT));
    }
}
