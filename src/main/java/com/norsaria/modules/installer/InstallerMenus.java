/*
 * Builds the chest menus through which a player browses search results, picks a plugin and
 * confirms its install. Each network step first opens a loading placeholder and starts an async
 * call on the module's client. Its callback runs inside module.sync and redraws only while that
 * placeholder is still the player's top inventory. Slots, titles, items and lore are read from the
 * module config under "gui." with hard-coded defaults. Control goes browse, render, select,
 * confirm, and the cancel and failure paths reopen browse with the same query and page.
 */
package com.norsaria.modules.installer;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

final class InstallerMenus {
	private final PluginInstallerModule module;

	InstallerMenus(PluginInstallerModule module) {
		this.module = module;
	}

	private ConfigurationSection cfg(String path) {
		return module.config().getConfigurationSection("gui." + path);
	}

	private ItemStack item(String path, TagResolver... t) {
		return ItemBuilder.fromConfig(cfg(path), t).build();
	}

	/**
	 * Reads "gui.<path>.slot", so slot("browse.next", 50) reads gui.browse.next.slot and falls
	 * back to 50.
	 */
	private int slot(String path, int def) {
		return module.config().getInt("gui." + path + ".slot", def);
	}

	/**
	 * The returned Gui instance is the identity that stillViewing later compares against, so
	 * callers must keep it until their async result arrives.
	 */
	private Gui loading(Player p) {
		Gui g = new Gui(3, module.config().getString("gui.loading.title", "Loading..."));
		g.fill(ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));
		g.set(13, item("loading.item"));
		g.open(p);
		return g;
	}

	private static boolean stillViewing(Player p, Gui g) {
		// Holder identity, not just an open menu, is required so a late result never replaces a
		// menu the player has since moved to.
		return p.isOnline() && Compat.topInventory(p).getHolder() == g;
	}

	/**
	 * page is zero-based and becomes an offset of page times pageSize, so page 2 with a page size
	 * of 28 asks for results from offset 56, limit 28.
	 */
	void browse(Player p, String query, int page) {
		Gui placeholder = loading(p);
		module.play(p, "open");
		int size = module.pageSize();
		module.client().search(query, module.gameVersion(), module.sortIndex(query), page * size, size)
				.whenComplete((result, error) -> module.sync(() -> {
					// If the player closed or switched menus, the result is discarded silently,
					// including errors.
					if (!stillViewing(p, placeholder)) return;
					if (error != null) {
						module.failed(p, error);
						p.closeInventory();
						return;
					}
					render(p, query, result);
				}));
	}

	private void render(Player p, String query, ModrinthClient.Page page) {
		String title = (query != null && !query.isBlank())
				? module.config().getString("gui.browse.search-title", "Search: <query>")
				: module.config().getString("gui.browse.title", "Plugins");
		// The title shows the page one-based, so internal page 0 appears as page 1.
		Gui g = new Gui(6, title, Text.ph("query", query == null ? "" : query), Text.ph("page", page.page() + 1), Text.ph("pages", page.pages()));
		g.fill(ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.browse.border"), Material.PURPLE_STAINED_GLASS_PANE)));
		// The result slots are cleared after the fill, so slots without a hit stay empty rather
		// than showing border panes.
		for (int s : PagedGui.SLOTS) g.clear(s);

		// Installed keys are gathered once per render and reused for every hit.
		List<String> installed = module.installer().installedKeys();
		List<ModrinthClient.Hit> hits = page.hits();
		// Hits beyond the number of result slots are not shown.
		for (int i = 0; i < hits.size() && i < PagedGui.SLOTS.length; i++) {
			ModrinthClient.Hit hit = hits.get(i);
			boolean have = JarInstaller.isInstalled(installed, hit);
			// hit and have are captured per slot, so the click hands select the installed flag
			// this icon was drawn with.
			g.set(PagedGui.SLOTS[i], resultIcon(hit, have), (InventoryClickEvent e) -> {
				module.play(p, "click");
				select(p, hit, have, query, page.page());
			});
		}
		if (hits.isEmpty()) {
			g.set(22, item("browse.empty", Text.ph("query", query == null ? "" : query)));
		}

		g.set(4, item("browse.header",
				Text.ph("version", module.gameVersion()),
				Text.ph("total", Format.number(page.total())),
				Text.ph("page", page.page() + 1),
				Text.ph("pages", page.pages())));

		// Previous appears only after page 0 and next only before the last page, so page 0 of 3
		// shows only next, and 0 pages shows neither.
		if (page.page() > 0) g.set(slot("browse.previous", 48), item("browse.previous"), (InventoryClickEvent e) -> { module.play(p, "page"); browse(p, query, page.page() - 1); });
		if (page.page() < page.pages() - 1) g.set(slot("browse.next", 50), item("browse.next"), (InventoryClickEvent e) -> { module.play(p, "page"); browse(p, query, page.page() + 1); });
		// An answered prompt starts a fresh search at page 0 if the module is still enabled and
		// the player online; the other callback reopens the current query and page.
		g.set(slot("browse.search", 45), item("browse.search"), (InventoryClickEvent e) -> ChatInput.ask(p, module.raw("search-prompt"),
				q -> { if (module.isEnabled() && p.isOnline()) browse(p, q, 0); },
				() -> browse(p, query, page.page())));
		if (query != null && !query.isBlank()) {
			g.set(slot("browse.clear-search", 46), item("browse.clear-search"), (InventoryClickEvent e) -> { module.play(p, "click"); browse(p, null, 0); });
		}
		g.set(slot("browse.installed", 52), item("browse.installed", Text.ph("count", module.installer().jars().size())), (InventoryClickEvent e) -> {
			p.closeInventory();
			module.listInstalled(p);
		});
		g.set(slot("browse.close", 49), item("browse.close"), (InventoryClickEvent e) -> { p.closeInventory(); module.play(p, "close"); });
		g.open(p);
	}

	private ItemStack resultIcon(ModrinthClient.Hit hit, boolean installed) {
		// These placeholders fill the item name and every lore line except the description lines.
		TagResolver[] ph = {
				Text.ph("title", hit.title()), Text.ph("author", hit.author()),
				Text.ph("downloads", Format.compact(hit.downloads())),
				Text.ph("categories", String.join(", ", hit.categories())),
				Text.ph("slug", hit.slug()),
				Text.phParsed("status", module.raw(installed ? "status-installed" : "status-available"))
		};
		List<Component> body = new ArrayList<>();
		for (String line : module.config().getStringList("gui.browse.result.lore")) {
			// A lore line containing <description> is repeated once per wrapped description line
			// and gets only the description placeholder.
			if (line.contains("<description>")) {
				for (String descLine : wrap(hit.description(), module.config().getInt("gui.browse.result.wrap", 36))) {
					body.add(Text.parse(line, Text.ph("description", descLine)));
				}
			} else {
				body.add(Text.parse(line, ph));
			}
		}
		return ItemBuilder.of(icon(hit))
				.name(module.config().getString(installed ? "gui.browse.result.name-installed" : "gui.browse.result.name", "<white><title>"), ph)
				.loreComponents(body)
				.hideFlags()
				.meta(meta -> meta.setEnchantmentGlintOverride(installed))
				.build();
	}

	private Material icon(ModrinthClient.Hit hit) {
		ConfigurationSection sec = module.config().getConfigurationSection("category-icons");
		if (sec != null) {
			// The first category that has a mapping under category-icons wins, then the section's
			// "default" entry, with BOOK passed as the fallback.
			for (String category : hit.categories()) {
				String name = sec.getString(category.toLowerCase(Locale.ROOT));
				if (name != null) return ItemBuilder.material(name, Material.BOOK);
			}
			return ItemBuilder.material(sec.getString("default"), Material.BOOK);
		}
		return Material.BOOK;
	}

	/** Word-wraps text into at most six lines of {@code width} characters. */
	static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isBlank()) return lines;
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			// A line is flushed when the next word plus a space would pass width: at width 10,
			// "hello" then "world" gives 5+5+1=11, so "world" starts a new line.
			if (line.length() > 0 && line.length() + word.length() + 1 > width) {
				lines.add(line.toString());
				line.setLength(0);
				// After six full lines the remaining words are dropped.
				if (lines.size() >= 6) return lines;
			}
			if (line.length() > 0) line.append(' ');
			// A word longer than width is cut to width characters, not carried onto the next line.
			line.append(word.length() > width ? word.substring(0, width) : word);
		}
		// Null or blank text yields an empty list, so a description lore line then produces
		// nothing.
		if (line.length() > 0 && lines.size() < 6) lines.add(line.toString());
		return lines;
	}

	private void select(Player p, ModrinthClient.Hit hit, boolean installed, String query, int page) {
		Gui placeholder = loading(p);
		// Versions are filtered by the module's loaders and game version, and module.pickVersion
		// chooses one or returns null.
		module.client().versions(hit.projectId(), module.loaders(), module.gameVersion())
				.whenComplete((versions, error) -> module.sync(() -> {
					if (!stillViewing(p, placeholder)) return;
					if (error != null) {
						module.failed(p, error);
						browse(p, query, page);
						return;
					}
					ModrinthClient.Version version = module.pickVersion(versions);
					if (version == null) {
						module.msg(p, "no-version", Text.ph("title", hit.title()), Text.ph("version", module.gameVersion()));
						module.play(p, "error");
						browse(p, query, page);
						return;
					}
					// With require-confirm set to false, the install starts straight away and the
					// confirm menu is skipped.
					if (!module.config().getBoolean("require-confirm", true)) {
						p.closeInventory();
						module.install(p, hit, version);
						return;
					}
					confirm(p, hit, version, installed, query, page);
				}));
	}

	private void confirm(Player p, ModrinthClient.Hit hit, ModrinthClient.Version version, boolean installed, String query, int page) {
		TagResolver[] ph = {
				Text.ph("title", hit.title()), Text.ph("author", hit.author()),
				Text.ph("version", version.number()), Text.ph("version_name", version.name()),
				Text.ph("type", version.type()),
				Text.ph("date", version.published().length() >= 10 ? version.published().substring(0, 10) : version.published()),
				Text.ph("file", version.file().filename()), Text.ph("size", formatSize(version.file().size())),
				Text.ph("loaders", String.join(", ", version.loaders())),
				Text.ph("downloads", Format.compact(hit.downloads())),
				Text.ph("game_version", module.gameVersion())
		};
		Gui g = new Gui(3, module.config().getString("gui.confirm.title", "Install <title>?"), ph);
		g.fill(ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.confirm.border"), Material.BLACK_STAINED_GLASS_PANE)));

		ItemBuilder info = ItemBuilder.of(icon(hit))
				.name(module.config().getString("gui.confirm.info.name", "<white><title>"), ph)
				.lore(module.config().getStringList("gui.confirm.info.lore"), ph);
		if (installed) info.addLore(module.config().getStringList("gui.confirm.info.installed-warning"), ph);
		// target returns null for an unusable filename, so the exists check is guarded; an
		// existing file only adds a warning to the lore.
		if (module.installer().target(version.file().filename()) != null
				&& module.installer().target(version.file().filename()).toFile().exists()) {
			info.addLore(module.config().getStringList("gui.confirm.info.file-exists"), ph);
		}
		g.set(slot("confirm.info", 13), info.hideFlags().build());
		g.set(slot("confirm.accept", 11), item("confirm.accept", ph), (InventoryClickEvent e) -> { p.closeInventory(); module.install(p, hit, version); });
		g.set(slot("confirm.cancel", 15), item("confirm.cancel", ph), (InventoryClickEvent e) -> { module.play(p, "close"); browse(p, query, page); });
		g.set(slot("confirm.link", 22), item("confirm.link", ph), (InventoryClickEvent e) -> {
			p.closeInventory();
			module.msg(p, "project-link", Text.ph("title", hit.title()));
			// The slug is stripped to letters, digits, underscores and hyphens before it replaces
			// <slug> in the link line.
			Text.sendPlain(p, module.raw("project-link-line").replace("<slug>", hit.slug().replaceAll("[^A-Za-z0-9_-]", "")));
			module.play(p, "click");
		});
		g.open(p);
		module.play(p, "open");
		Fx.spawn(p.getLocation().add(0, 1, 0), Particle.ENCHANT, 25, 0.5, 0.5);
	}

	/** Human-friendly byte count. */
	static String formatSize(long bytes) {
		// Zero or negative sizes print "?"; 1536 bytes gives round(15.0)/10.0 = 1.5 KB and 5242880
		// bytes gives 5.0 MB.
		if (bytes <= 0) return "?";
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return (Math.round(bytes / 102.4) / 10.0) + " KB";
		return (Math.round(bytes / 104857.6) / 10.0) + " MB";
	}
}
