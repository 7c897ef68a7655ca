/*
 * Builds two paged inventory menus for staff: a target's whole punishment history with a count
 * summary, and the current list of active bans. Each menu registers itself per viewer when
 * decorated and unregisters on close, so closeAll can shut whatever is still showing. A click
 * passes a permission check, an optional shift-click requirement and a check against live storage
 * before the punisher revokes the entry. After a click the menu is reopened so the viewer sees the
 * result.
 */
package com.norsaria.modules.moderation;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The module's GUIs: punishment history (every punishment ever, with a count summary) and the
 * ban list (active bans).
 */
final class ModerationMenus {

  private final ModerationModule module;
  /**
   * Holds at most one GUI per viewer; tracking a new menu for the same viewer replaces the older
   * entry.
   */
  private final Map<UUID, Gui> open = new ConcurrentHashMap<>();

  ModerationMenus(ModerationModule module) {
    this.module = module;
  }

  /** Closes every open moderation GUI. */
  void closeAll() {
    // A player is closed only if their top inventory is still this GUI, so someone who has since
    // opened another inventory keeps it open.
    open.forEach((uuid, gui) -> {
      Player player = Bukkit.getPlayer(uuid);
      if (player != null && Compat.topInventory(player).getHolder() == gui) {
        player.closeInventory();
      }
    });
    // Cleared after the loop so entries for offline viewers, which the loop skips, are dropped as
    // well.
    open.clear();
  }

  private void track(Player viewer, Gui gui) {
    open.put(viewer.getUniqueId(), gui);
    // The two-argument remove drops the entry only while it still maps to this GUI, so closing an
    // older menu cannot untrack a newer one.
    gui.onClose(player -> open.remove(player.getUniqueId(), gui));
  }

  /**
   * Opens a target's complete punishment history, fetched off the main thread. Staff with the
   * matching revoke permission can shift-click an in-force entry to revoke it.
   */
  void openHistory(Player viewer, Target target) {
    module.sync(module.storage().history(target.uuid()), list -> {
      // The history arrives in a later callback, by which time the viewer may have logged off.
      if (!viewer.isOnline()) {
        return;
      }
      List<Punishment> entries = new ArrayList<>(list);
      String title = module.config().getString("gui.history.title", "History <dark_gray>» <white><player>")
          .replace("<player>", SmallCaps.keep(target.name()));
      // A one-element array lets the click lambda reach the GUI before it is constructed; it is
      // filled before open, so every click sees it.
      PagedGui<Punishment>[] holder = new PagedGui[1];
      PagedGui<Punishment> gui = new PagedGui<>(viewer, title, entries,
          p -> historyIcon(viewer, p),
          (p, event) -> clickHistory(viewer, holder[0], p, event));
      gui.border(border("gui.history.border"));
      gui.decorate(g -> {
        track(viewer, g);
        g.set(module.config().getInt("gui.history.summary.slot", 4), summary(target, entries));
      });
      holder[0] = gui;
      gui.open();
      module.sound(viewer, "gui-open");
    });
  }

  private ItemStack historyIcon(Player viewer, Punishment p) {
    // IP placeholders are revealed only to viewers holding the seeip permission.
    TagResolver[] placeholders = module.placeholders(p, viewer.hasPermission("core.moderation.seeip"));
    ConfigurationSection type = module.config().getConfigurationSection("gui.history.types." + p.key());
    // A punishment key with no configured type section falls back to a paper icon named by the
    // key.
    ItemBuilder builder = type == null
        ? ItemBuilder.of(Material.PAPER).name("<white>" + p.key())
        : ItemBuilder.fromConfig(type, placeholders);
    builder.addLore(module.config().getStringList("gui.history.lore"), placeholders);
    if (p.removedBy() != null) {
      builder.addLore(module.config().getStringList("gui.history.revoked-lore"), placeholders);
    }
    if (canRevoke(viewer, p)) {
      builder.addLore(module.config().getStringList("gui.history.revoke-lore"), placeholders);
    }
    if (p.inForce() && module.config().getBoolean("gui.history.glow-active", true)) {
      builder.glow();
    }
    return builder.build();
  }

  private ItemStack summary(Target target, List<Punishment> entries) {
    int bans = 0;
    int mutes = 0;
    int warns = 0;
    int kicks = 0;
    int active = 0;
    for (Punishment p : entries) {
      // BAN and IPBAN both count as bans, while active counts any type still in force; one active
      // ban plus two expired mutes gives total 3, bans 1, mutes 2, active 1.
      switch (p.type()) {
        case BAN, IPBAN -> bans++;
        case MUTE -> mutes++;
        case WARN -> warns++;
        case KICK -> kicks++;
      }
      if (p.inForce()) {
        active++;
      }
    }
    ConfigurationSection section = module.config().getConfigurationSection("gui.history.summary");
    TagResolver[] placeholders = {Text.ph("player", target.name()), Text.ph("total", entries.size()),
        Text.ph("bans", bans), Text.ph("mutes", mutes), Text.ph("warns", warns),
        Text.ph("kicks", kicks), Text.ph("active", active)};
    ItemBuilder builder = ItemBuilder.fromConfig(section, placeholders);
    // A player head is applied only when the summary section exists and does not set player-head
    // to false.
    if (section != null && section.getBoolean("player-head", true)) {
      builder.head(target.name());
    }
    return builder.build();
  }

  private void clickHistory(Player viewer, PagedGui<Punishment> gui, Punishment p,
      InventoryClickEvent event) {
    if (!canRevoke(viewer, p)) {
      module.sound(viewer, "click");
      return;
    }
    if (module.config().getBoolean("gui.require-shift-click", true) && !event.isShiftClick()) {
      module.msg(viewer, "gui-shift-to-revoke");
      module.sound(viewer, "error");
      return;
    }
    // The clicked entry is a snapshot taken when the menu opened and may have been revoked
    // elsewhere since.
    if (!stillActive(p)) {
      module.msg(viewer, "gui-already-revoked");
      module.sound(viewer, "error");
      gui.open();
      return;
    }
    module.punisher().revoke(p, module.staff(viewer), viewer, false);
    module.sound(viewer, "revoke");
    gui.open();
  }

  /** Whether the GUI snapshot is still the live punishment for its slot (not revoked elsewhere). */
  private boolean stillActive(Punishment p) {
    if (!p.inForce()) {
      return false;
    }
    // The live record is matched by id, so a ban that was revoked and replaced by a new one yields
    // different ids and counts as stale; for WARN and KICK the snapshot compares with itself,
    // leaving only inForce to decide.
    Punishment cached = switch (p.type()) {
      case BAN -> module.storage().ban(p.target());
      case IPBAN -> module.storage().ipBan(p.ip());
      case MUTE -> module.storage().mute(p.target());
      default -> p; // warn/kick: no live slot to compare against
    };
    return cached != null && cached.id() == p.id();
  }

  private static boolean canRevoke(Player viewer, Punishment p) {
    if (!p.inForce()) {
      return false;
    }
    // KICK maps to no permission, so a kick is never revocable and never gets the revoke lore.
    String perm = switch (p.type()) {
      case BAN, IPBAN -> "unban";
      case MUTE -> "unmute";
      case WARN -> "unwarn";
      case KICK -> null; // instantaneous — nothing to revoke
    };
    return perm != null && viewer.hasPermission("core.moderation." + perm);
  }

  /** Opens the list of active bans, with an unban action. */
  void openBanlist(Player viewer) {
    // The list is copied once at open; the title's count comes from this copy, so it only changes
    // when the menu is rebuilt.
    List<Punishment> bans = new ArrayList<>(module.storage().activeBans());
    String title = module.config().getString("gui.banlist.title", "Bans <dark_gray>(<count>)")
        .replace("<count>", String.valueOf(bans.size()));
    PagedGui<Punishment> gui = new PagedGui<>(viewer, title, bans,
        p -> banIcon(viewer, p),
        (p, event) -> clickBan(viewer, p, event));
    gui.border(border("gui.banlist.border"));
    gui.decorate(g -> track(viewer, g));
    gui.open();
    module.sound(viewer, "gui-open");
  }

  private ItemStack banIcon(Player viewer, Punishment p) {
    TagResolver[] placeholders = module.placeholders(p, viewer.hasPermission("core.moderation.seeip"));
    // A ban with no target UUID is an IP-only ban; it uses the ip-item section and never shows a
    // head.
    boolean ipOnly = p.target() == null;
    ConfigurationSection section = module.config().getConfigurationSection(
        ipOnly ? "gui.banlist.ip-item" : "gui.banlist.item");
    ItemBuilder builder = ItemBuilder.fromConfig(section, placeholders);
    if (!ipOnly && section != null && section.getBoolean("player-head", true)) {
      builder.head(p.targetName());
    }
    if (viewer.hasPermission("core.moderation.unban")) {
      builder.addLore(module.config().getStringList("gui.banlist.unban-lore"), placeholders);
    }
    return builder.build();
  }

  private void clickBan(Player viewer, Punishment p, InventoryClickEvent event) {
    // Only the unban permission is checked here; whether the ban is still in force is left to
    // stillActive below.
    if (!viewer.hasPermission("core.moderation.unban")) {
      module.sound(viewer, "click");
      return;
    }
    if (module.config().getBoolean("gui.require-shift-click", true) && !event.isShiftClick()) {
      module.msg(viewer, "gui-shift-to-revoke");
      module.sound(viewer, "error");
      return;
    }
    if (stillActive(p)) {
      module.punisher().revoke(p, module.staff(viewer), viewer, false);
      module.sound(viewer, "revoke");
    } else {
      module.msg(viewer, "gui-already-revoked");
    }
    // Opened afresh, so stale and revoked bans leave both the list and the title's count.
    openBanlist(viewer);
  }

  private ItemStack border(String path) {
    // Black stained glass is passed as the fallback material for this border setting.
    return ItemBuilder.pane(ItemBuilder.material(module.config().getString(path), Material.BLACK_STAINED_GLASS_PANE));
  }
}
