/*
 * A chest GUI bound to one placed spawner block and mob type lets a player move spawners between
 * that block's stack and their own inventory. Each render rebuilds every slot from the gui config,
 * reading the current stack amount from SpawnerStacker. The remove and add handlers first call
 * valid to re-check the block, the distance and build access. They then change the SpawnerData
 * from getOrCreate, report it through changed and render again. A block with no SpawnerData record
 * counts as a stack of one.
 */
package com.norsaria.modules.stacker;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;

import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Stack GUI for a spawner stack: an info item, a remove button (takes spawners off the stack back into
 * the viewer's inventory), an add button (consumes stacked-spawner items from the viewer's inventory)
 * and a close button. Each has its own configurable slot and {@code enabled} flag.
 */
final class SpawnerMenu extends Gui {

    /**
     * Compared against squared distance, so 64 allows the player to stand up to 8 blocks from the
     * spawner's centre.
     */
    private static final double MAX_DISTANCE_SQ = 64;

    private final StackerModule module;
    private final SpawnerStacker spawners;
    private final Block block;
    private final EntityType type;

    SpawnerMenu(StackerModule module, SpawnerStacker spawners, Block block, EntityType type) {
        // The row count is clamped to 1..6, so a configured 9 becomes 6 and a configured 0 becomes
        // 1.
        super(Math.max(1, Math.min(6, module.config().getInt("gui.rows", 3))),
                module.config().getString("gui.title", "<gradient:#a855f7:#ec4899><b><type> Spawner</b></gradient>"),
                Text.phParsed("type", module.mobName(type)));
        this.module = module;
        this.spawners = spawners;
        this.block = block;
        this.type = type;
    }

    @Override
    public void open(Player player) {
        // Slots are filled before the inventory is shown, so the first view already has the
        // current amounts.
        render(player);
        super.open(player);
        module.sound(player, "gui-open");
    }

    /**
     * A spawner with no stored record still counts as a single spawner, which matches how add
     * computes room.
     */
    private int amount() {
        SpawnerData data = spawners.get(block);
        return data == null ? 1 : data.amount();
    }

    private TagResolver[] placeholders(Player viewer) {
        int amount = amount();
        // room never drops below zero; for example, max 10 and amount 3 give 7. owned is 0 when
        // there is no viewer.
        return new TagResolver[]{
                Text.phParsed("type", module.mobName(type)),
                Text.ph("amount", amount),
                Text.ph("max", spawners.maxStack()),
                Text.ph("room", Math.max(0, spawners.maxStack() - amount)),
                Text.ph("owned", viewer == null ? 0 : countOwned(viewer))
        };
    }

    private void render(Player viewer) {
        ConfigurationSection gui = module.config().getConfigurationSection("gui");
        // The menu is rebuilt from scratch on every render, so config changes and the new amount
        // show up after each add or remove.
        clearAll();
        fill(ItemBuilder.pane(ItemBuilder.material(gui == null ? null : gui.getString("filler"), Material.BLACK_STAINED_GLASS_PANE)));
        border(ItemBuilder.pane(ItemBuilder.material(gui == null ? null : gui.getString("border"), Material.PURPLE_STAINED_GLASS_PANE)));
        // Without a gui section, only the default filler and border panes appear and there are no
        // buttons.
        if (gui == null) {
            return;
        }
        TagResolver[] ph = placeholders(viewer);
        button(gui.getConfigurationSection("items.info"), ph, null);
        button(gui.getConfigurationSection("items.remove"), ph, this::remove);
        button(gui.getConfigurationSection("items.add"), ph, this::add);
        button(gui.getConfigurationSection("items.close"), ph, event -> {
            HumanEntity clicker = event.getWhoClicked();
            if (clicker instanceof Player player) {
                module.sound(player, "click");
                player.closeInventory();
            }
        });
    }

    private void button(ConfigurationSection section, TagResolver[] ph, Consumer<InventoryClickEvent> click) {
        if (section == null || !section.getBoolean("enabled", true)) {
            return;
        }
        ItemStack item = ItemBuilder.fromConfig(section, ph).build();
        int slot = section.getInt("slot", -1);
        // The info item has no action, so it gets an empty handler instead of null.
        if (click == null) {
            set(slot, item, event -> { });
        } else {
            set(slot, item, click);
        }
    }

    /** Confirm the spawner is still here, in range, and accessible; close the GUI if not. */
    private boolean valid(Player player) {
        // The menu closes if the block was broken, or if it now holds a different mob type than
        // the menu was opened for.
        if (block.getType() != Material.SPAWNER || SpawnerStacker.typeAt(block) != type) {
            module.msg(player, "spawner-gone");
            module.sound(player, "error");
            player.closeInventory();
            return false;
        }
        // The world is checked first because Location.distanceSquared throws
        // IllegalArgumentException for locations in different worlds.
        if (!player.getWorld().equals(block.getWorld())
                || player.getLocation().distanceSquared(block.getLocation().add(0.5, 0.5, 0.5)) > MAX_DISTANCE_SQ) {
            module.msg(player, "spawner-too-far");
            module.sound(player, "error");
            player.closeInventory();
            return false;
        }
        if (!spawners.canBuild(player, block, null)) {
            module.msg(player, "spawner-no-access");
            module.sound(player, "error");
            player.closeInventory();
            return false;
        }
        return true;
    }

    /** Take one spawner (or a full item stack on shift-click) off the stack into the viewer's inventory. */
    private void remove(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !valid(player)) {
            return;
        }
        // Taking spawners off needs canMine, while adding them needs only the stack permission.
        if (!spawners.canMine(player)) {
            module.msg(player, "spawner-need-silk");
            module.sound(player, "error");
            return;
        }

        int amount = amount();
        // A shift-click takes up to one item stack. With amount 100 and a max stack size of 64 it
        // takes 64; with amount 10 it takes 10.
        int take = event.isShiftClick()
                ? Math.min(amount, new ItemStack(Material.SPAWNER).getMaxStackSize())
                : 1;

        SpawnerData data = spawners.getOrCreate(block, type);
        // Taking the last spawner deletes the record and turns the block to air. For example, a
        // single click on a stack of 1 breaks the spawner and gives 1 item back.
        if (take >= data.amount()) {
            // Taking the whole stack breaks the placed spawner and hands back the full amount.
            take = data.amount();
            spawners.delete(data.pos());
            block.setType(Material.AIR);
            spawners.giveToInventory(player, type, take);
            module.msg(player, "spawner-removed", Text.ph("amount", take), Text.phParsed("type", module.mobName(type)), Text.ph("left", 0));
            module.sound(player, "spawner-remove");
            module.particles(block.getLocation().add(0.5, 0.5, 0.5), "spawner-break");
            player.closeInventory();
            return;
        }
        // A partial removal only lowers the count, and the render then shows the new amount.
        data.amount(data.amount() - take);
        spawners.changed(data);
        spawners.giveToInventory(player, type, take);
        module.msg(player, "spawner-removed", Text.ph("amount", take), Text.phParsed("type", module.mobName(type)), Text.ph("left", data.amount()));
        module.sound(player, "spawner-remove");
        render(player);
    }

    /** Add stacked-spawner items from the viewer's inventory into this spawner. */
    private void add(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !valid(player)) {
            return;
        }
        if (!player.hasPermission("core.stacker.spawner.stack")) {
            module.msg(player, "no-stack-permission");
            module.sound(player, "error");
            return;
        }
        SpawnerData existing = spawners.get(block);
        // For example, with max 16 and a stack of 16, room is 0 and the full message is sent.
        int room = spawners.maxStack() - (existing == null ? 1 : existing.amount());
        if (room <= 0) {
            module.msg(player, "spawner-full", Text.ph("max", spawners.maxStack()));
            module.sound(player, "error");
            return;
        }
        // Creative players can add without owning spawner items, and nothing is taken from them.
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        int owned = countOwned(player);
        if (owned <= 0 && !creative) {
            module.msg(player, "spawner-none-in-inventory", Text.phParsed("type", module.mobName(type)));
            module.sound(player, "error");
            return;
        }

        // Survival players are limited to what they own. For example, with room 5, 3 owned and a
        // shift-click, 3 are added.
        int wanted = event.isShiftClick() ? room : 1;
        // The amount added is what was actually removed from the inventory, not what was
        // requested.
        int add = creative ? wanted : takeFromInventory(player, Math.min(wanted, owned));
        if (add <= 0) {
            return;
        }
        SpawnerData data = spawners.getOrCreate(block, type);
        data.amount(data.amount() + add);
        spawners.changed(data);
        module.msg(player, "spawner-added", Text.ph("added", add), Text.ph("amount", data.amount()), Text.ph("max", spawners.maxStack()), Text.phParsed("type", module.mobName(type)));
        module.sound(player, "spawner-stack");
        module.particles(block.getLocation().add(0.5, 0.5, 0.5), "spawner-stack");
        render(player);
    }

    /**
     * Matching goes through readType, so the plugin's own spawner items count, and vanilla spawner
     * items of this type count when they are accepted.
     */
    private int countOwned(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && spawners.items().readType(item) == type) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /** Removes up to {@code amount} spawner items of this type from the viewer's storage. */
    private int takeFromInventory(Player player, int amount) {
        ItemStack[] contents = player.getInventory().getStorageContents();
        int taken = 0;
        // Slots are drained in order until the amount is reached. For example, asking for 5 with
        // slots holding 3 and 4 takes 3 from the first and 2 from the second.
        for (int slot = 0; slot < contents.length && taken < amount; slot++) {
            ItemStack item = contents[slot];
            if (item == null || spawners.items().readType(item) != type) {
                continue;
            }
            int take = Math.min(item.getAmount(), amount - taken);
            item.setAmount(item.getAmount() - take);
            // Each changed slot is written back with setItem, and a slot emptied to 0 is cleared
            // to null.
            player.getInventory().setItem(slot, item.getAmount() <= 0 ? null : item);
            taken += take;
        }
        return taken;
    }
}
