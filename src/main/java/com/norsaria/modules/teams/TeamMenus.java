/*
 * Builds the two team GUIs from the "gui" config section: a sortable list of every team and an
 * info view for one team with its members. Clicking a team in the list opens its info view and
 * passes along the current sort, so the back button can reopen the list in the same order. The
 * sort button cycles through SORTS by reopening the list with the next key. Every menu built here
 * is passed to module.track, and members of the viewed team also get buttons that close the menu
 * and run the home and chat team commands.
 */
package com.norsaria.modules.teams;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The two team GUIs, built from the module config: a team info GUI and the
 * team list.
 */
final class TeamMenus {

    /**
     * The order here is the cycle order of the sort button, and the first entry is the fallback
     * for unknown sort keys.
     */
    static final List<String> SORTS = List.of("level", "kills", "bank", "members");

    private final TeamsModule module;

    TeamMenus(TeamsModule module) {
        this.module = module;
    }

    /**
     * Returns null when the section is missing; callers either fall back to a default slot or rely
     * on ItemBuilder.fromConfig.
     */
    private ConfigurationSection gui(String path) {
        return module.config().getConfigurationSection("gui." + path);
    }

    private ItemStack border() {
        return ItemBuilder.pane(ItemBuilder.material(
                module.config().getString("gui.border"), Material.BLACK_STAINED_GLASS_PANE));
    }

    // ------------------------------------------------------ info gui --

    void info(Player viewer, Team team, String backSort) {
        var ph = module.teamPlaceholders(team);
        String title = Text.mini().serialize(Text.parse(
                module.config().getString("gui.info.title", "<team>"), ph));
        List<Team.Member> members = team.sortedMembers();
        // Clicking a member icon only plays a sound.
        PagedGui<Team.Member> gui = new PagedGui<>(viewer, title, members, this::memberIcon,
                (member, event) -> module.sound(viewer, "click"));
        gui.border(border());
        gui.decorate(menu -> {
            module.track(menu);
            ConfigurationSection tNode = gui("info.team-item");
            // Without a team-item section the team item goes to slot 4.
            menu.set(tNode == null ? 4 : tNode.getInt("slot", 4),
                    ItemBuilder.fromConfig(tNode, ph, Text.phParsed("progress_bar", module.progressMini(team))).build());
            // The home and chat buttons appear only for members of the viewed team, so outsiders
            // see a read-only view.
            boolean isMember = team.isMember(viewer.getUniqueId());
            if (isMember) {
                ConfigurationSection home = gui("info.home");
                if (home != null && home.getBoolean("enabled", true)) {
                    menu.set(home.getInt("slot", 53),
                            ItemBuilder.fromConfig(home, ph, Text.phParsed("home_status", module.raw(
                                    team.home() == null ? "home-status-unset" : "home-status-set"))).build(),
                            (event) -> {
                                viewer.closeInventory();
                                viewer.performCommand("team home");
                            });
                }
                ConfigurationSection chat = gui("info.chat");
                if (chat != null && chat.getBoolean("enabled", true)) {
                    // The mode label key comes from the enum name, such as "chat-mode-team" for
                    // TEAM.
                    TeamsModule.ChatMode mode = module.chatModes.getOrDefault(
                            viewer.getUniqueId(), TeamsModule.ChatMode.PUBLIC);
                    menu.set(chat.getInt("slot", 46),
                            ItemBuilder.fromConfig(chat, ph, Text.phParsed("mode",
                                    module.raw("chat-mode-" + mode.name().toLowerCase(Locale.ROOT)))).build(),
                            (event) -> {
                                viewer.closeInventory();
                                viewer.performCommand("team chat");
                            });
                }
            }
            // backSort is non-null only when opened from the list, so a directly opened info view
            // has no back button.
            if (backSort != null) {
                ConfigurationSection back = gui("info.back");
                menu.set(back == null ? 45 : back.getInt("slot", 45),
                        ItemBuilder.fromConfig(back).build(),
                        event -> {
                            module.sound(viewer, "click");
                            list(viewer, backSort);
                        });
            }
        });
        gui.open();
        module.sound(viewer, "open");
    }

    private ItemStack memberIcon(Team.Member member) {
        Player online = member.online();
        // Kills come from the loaded User of an online member; offline members show
        // display.unknown, default "-".
        User user = online == null ? null : module.plugin().users().getIfLoaded(member.uuid());
        TagResolver ph = TagResolver.resolver(
                Text.ph("player", member.name()),
                Text.phParsed("role", module.roleDisplay(member.role())),
                Text.phParsed("status", module.raw(online != null ? "status-online" : "status-offline")),
                Text.ph("kills", user == null ? module.config().getString("display.unknown", "-") : String.valueOf(user.kills())),
                Text.ph("joined", Format.time((System.currentTimeMillis() - member.joined()) / 1000L)));
        ItemBuilder builder = ItemBuilder.fromConfig(gui("info.member"), ph);
        builder.head(member.name());
        return builder.build();
    }

    // ------------------------------------------------------ list gui --

    void list(Player viewer, String sort) {
        // Unknown or null sort keys fall back to level.
        String by = SORTS.contains(sort) ? sort : "level";
        // The teams are copied before sorting so the module's own collection is not reordered.
        List<Team> teams = new ArrayList<>(module.teams());
        teams.sort(comparator(by));
        String sortName = module.config().getString("gui.list.sort-names." + by, by);
        String title = Text.mini().serialize(Text.parse(
                module.config().getString("gui.list.title", "Teams"), Text.ph("sort", sortName)));
        PagedGui<Team> gui = new PagedGui<>(viewer, title, teams,
                team -> teamIcon(team, teams.indexOf(team) + 1),
                (team, event) -> {
                    module.sound(viewer, "click");
                    info(viewer, team, by);
                });
        gui.border(border());
        gui.decorate(menu -> {
            module.track(menu);
            ConfigurationSection sNode = gui("list.sort-button");
            // Wraps at the end: from "members" (index 3), (3 + 1) % 4 = 0 gives "level".
            String next = SORTS.get((SORTS.indexOf(by) + 1) % SORTS.size());
            menu.set(sNode == null ? 4 : sNode.getInt("slot", 4),
                    ItemBuilder.fromConfig(sNode, Text.ph("sort", sortName),
                            Text.ph("next", module.config().getString("gui.list.sort-names." + next, next))).build(),
                    event -> {
                        module.sound(viewer, "click");
                        list(viewer, next);
                    });
        });
        gui.open();
        module.sound(viewer, "open");
    }

    private ItemStack teamIcon(Team team, int position) {
        ConfigurationSection node = gui("list.team");
        return ItemBuilder.fromConfig(node, module.teamPlaceholders(team), Text.ph("position", position)).build();
    }

    static Comparator<Team> comparator(String sort) {
        Comparator<Team> ordering = switch (sort) {
            case "kills" -> Comparator.comparingInt(Team::kills);
            case "bank" -> Comparator.comparingDouble(Team::bank);
            case "members" -> Comparator.comparingInt(Team::size);
            default -> Comparator.<Team>comparingInt(Team::level).thenComparingLong(Team::xp);
        };
        // The primary key is descending, and ties are broken by lowercase name ascending, so level
        // 5 teams "beta" and "Alpha" with equal xp list Alpha first.
        return ordering.reversed().thenComparing(t -> t.name().toLowerCase(Locale.ROOT));
    }
}
