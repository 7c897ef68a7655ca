/*
 * Ranks the richest players by reading balances from the users table and overlaying the live
 * balances of online players. open runs the query through queryAsync, then returns to the main
 * thread with runTask before merging, ranking and displaying. Players get a six-row menu of heads
 * plus their own rank, which selfRank takes from the merged list or from a second count query.
 * Other senders get a plain text list of at most ten lines.
 */
package com.norsaria.modules.economy;

import com.norsaria.economy.EconomyService;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.user.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The top-balance menu: up to 45 top players, a self head, and an info item. */
final class BaltopMenu {

    private final EconomyModule module;

    BaltopMenu(EconomyModule module) {
        this.module = module;
    }

    /** Opens the menu (or prints the list to non-player senders). */
    void open(CommandSender sender) {
        // The configured size is clamped to 1–45: 100 becomes 45 and 0 becomes 1.
        int size = Math.max(1, Math.min(45, module.config().getInt("baltop.size", 45)));
        int online = Bukkit.getOnlinePlayers().size();
        // The limit is size plus the online count, for example 10 + 3 = 13, so spare rows can fill
        // the list once merge swaps stored balances for live ones and reorders.
        module.plugin().database().queryAsync(
                "SELECT uuid, name, balance FROM users ORDER BY balance DESC LIMIT ?",
                rs -> new EconomyService.TopEntry(UUID.fromString(rs.getString(1)),
                        rs.getString(2), rs.getDouble(3)),
                size + online)
                .thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    // The callback runs later, so the module may have been disabled or the viewer
                    // may have left in the meantime.
                    if (!module.isEnabled()) return;
                    List<EconomyService.TopEntry> top = merge(rows, size);
                    if (sender instanceof Player viewer) {
                        if (!viewer.isOnline()) return;
                        selfRank(viewer, top, rank -> show(viewer, top, rank, size));
                    } else {
                        print(sender, top);
                    }
                }));
    }

    /** Applies the online cache on top of the SQL page, re-sorts and trims to size. */
    private List<EconomyService.TopEntry> merge(List<EconomyService.TopEntry> rows, int size) {
        Map<UUID, EconomyService.TopEntry> merged = new HashMap<>();
        // SQL rows go in first and online users overwrite them by uuid, so a live balance replaces
        // the stored one for the same player.
        for (EconomyService.TopEntry row : rows) merged.put(row.uuid(), row);
        for (User user : module.plugin().users().online()) {
            merged.put(user.uuid(), new EconomyService.TopEntry(
                    user.uuid(), user.name(), user.balance()));
        }
        List<EconomyService.TopEntry> sorted = new ArrayList<>(merged.values());
        // Highest balance first; ties keep the HashMap's iteration order, which is not fixed.
        sorted.sort(Comparator.comparingDouble(EconomyService.TopEntry::balance).reversed());
        return sorted.size() > size ? new ArrayList<>(sorted.subList(0, size)) : sorted;
    }

    private void selfRank(Player player, List<EconomyService.TopEntry> top, IntConsumer callback) {
        for (int i = 0; i < top.size(); i++) {
            // If the player is in the merged list, the rank is the 1-based position and the
            // callback runs at once on the current thread.
            if (top.get(i).uuid().equals(player.getUniqueId())) {
                callback.accept(i + 1);
                return;
            }
        }
        double balance = module.eco().balance(player.getUniqueId());
        // Otherwise the rank is one plus the count of other users with a strictly higher stored
        // balance, compared against the player's balance from the economy service; 7 richer rows
        // give rank 8.
        module.plugin().database().queryAsync(
                "SELECT COUNT(*) FROM users WHERE balance > ? AND uuid != ?",
                rs -> rs.getInt(1), balance, player.getUniqueId().toString())
                .thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    if (!module.isEnabled() || !player.isOnline()) return;
                    // An empty result counts as zero richer players, giving rank 1.
                    int rank = rows.isEmpty() ? 0 : rows.get(0);
                    callback.accept(rank + 1);
                }));
    }

    private void show(Player player, List<EconomyService.TopEntry> top, int selfRank, int size) {
        ConfigurationSection gui = module.config().getConfigurationSection("gui.baltop");
        Gui menu = new Gui(6, gui.getString("title", "Baltop"));
        menu.fill(ItemBuilder.pane(ItemBuilder.material(gui.getString("filler"), Material.BLACK_STAINED_GLASS_PANE)));

        double total = 0;
        // Entries fill slots 0 to 44 in rank order, and total sums only the balances that are
        // shown.
        for (int i = 0; i < top.size() && i < 45; i++) {
            EconomyService.TopEntry entry = top.get(i);
            total += entry.balance();
            TagResolver[] ph = {Text.ph("rank", i + 1),
                    Text.ph("player", entry.name() == null ? "?" : entry.name()),
                    Text.ph("balance", module.money(entry.balance()))};
            // The <color> tag is replaced as plain text before the placeholders resolve, so each
            // rank can take its own color.
            String name = gui.getString("entry.name", "<color>#<rank> <player>")
                    .replace("<color>", color(gui, i + 1));
            menu.set(i, Market.skin(ItemBuilder.fromConfig(gui.getConfigurationSection("entry"), ph)
                    .name(name, ph), entry.uuid(), entry.name()).build());
        }

        double balance = module.eco().balance(player.getUniqueId());
        TagResolver[] self = {Text.ph("rank", selfRank), Text.ph("player", player.getName()),
                Text.ph("balance", module.money(balance))};
        // The self, info and close items default to slots 49, 45 and 53; only the close item gets
        // a click action.
        menu.set(gui.getInt("self-slot", 49), Market.skin(
                ItemBuilder.fromConfig(gui.getConfigurationSection("self"), self),
                player.getUniqueId(), player.getName()).build());

        menu.set(gui.getInt("info-slot", 45),
                ItemBuilder.fromConfig(gui.getConfigurationSection("info"),
                        Text.ph("size", size), Text.ph("total", module.money(total))).build());
        menu.set(gui.getInt("close-slot", 53),
                ItemBuilder.fromConfig(gui.getConfigurationSection("close")).build(),
                event -> player.closeInventory());
        menu.open(player);
        Market.fx(module, player, "open");
    }

    private static String color(ConfigurationSection gui, int rank) {
        // Looks up a color for the exact rank, then rank-colors.other, then <gray>.
        return gui.getString("rank-colors." + rank,
                gui.getString("rank-colors.other", "<gray>"));
    }

    private void print(CommandSender sender, List<EconomyService.TopEntry> top) {
        module.msg(sender, "baltop-header");
        // Console output stops after ten entries whatever the size; a null name prints as the text
        // null, whereas the menu shows ?.
        for (int i = 0; i < top.size() && i < 10; i++) {
            EconomyService.TopEntry entry = top.get(i);
            Text.sendPlain(sender, module.raw("baltop-line"),
                    Text.ph("rank", i + 1),
                    Text.ph("player", String.valueOf(entry.name())),
                    Text.ph("balance", module.money(entry.balance())));
        }
    }
}
