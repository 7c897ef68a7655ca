/*
 * Builds the claim inventory menus from the gui section of the module config: a paged claim list,
 * a per-claim manage menu, and screens for flags, trust, bans and confirmation. Each open method
 * builds a fresh Gui, fills it with the border pane, and places config-driven buttons. Their click
 * handlers call the module's service and then reopen the same screen, so it shows the new state.
 * Every shown inventory is recorded per player in one shared map, which lets closeAll shut only
 * the menus still on top. Handlers that run later, after a click or a chat answer, first check
 * through the manager that the claim still exists.
 */
package com.norsaria.modules.claims;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class ClaimsMenu {
    private final ClaimsModule module;
    /**
     * Holds the last menu inventory shown to each player. Entries stay after a player closes the
     * menu, so closeAll compares each one against the player's current top inventory before
     * closing anything.
     */
    private final Map<UUID, Inventory> open = new HashMap<>();

    ClaimsMenu(ClaimsModule module) { this.module = module; }

    /**
     * Returns null when the path is missing; button and paging treat a null section as nothing to
     * place.
     */
    private ConfigurationSection section(String path) { return module.config().getConfigurationSection("gui." + path); }
    private ItemStack filler() {
        return ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.border"), Material.BLACK_STAINED_GLASS_PANE));
    }
    /**
     * Clamps the configured row count to the 1..6 range of a chest inventory, for example rows 9
     * becomes 6 and rows 0 becomes 1; a missing value uses the fallback.
     */
    private int rows(String menu, int fallback) {
        return Math.max(1, Math.min(6, module.config().getInt("gui." + menu + ".rows", fallback)));
    }

    /**
     * The put replaces any earlier entry for the player, so the map keeps only the latest menu per
     * player.
     */
    private void show(Player player, Gui gui) {
        gui.open(player);
        open.put(player.getUniqueId(), gui.getInventory());
    }

    void closeAll() {
        for (Map.Entry<UUID, Inventory> entry : open.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // The identity comparison skips players who have since moved to another inventory, so
            // only menus that are still open get closed.
            if (player != null && Compat.topInventory(player) == entry.getValue()) player.closeInventory();
        }
        // The map is cleared after the loop, not during it, because removing entries while
        // iterating the entry set would throw a ConcurrentModificationException.
        open.clear();
    }

    /**
     * Places one configured item at its section's slot; a missing section or an absent or negative
     * slot skips it silently. A null action makes a display-only item, otherwise the handler
     * receives only the click type.
     */
    private void button(Gui gui, String path, Consumer<ClickType> action, TagResolver... ph) {
        ConfigurationSection s = section(path);
        if (s == null || s.getInt("slot", -1) < 0) return;
        ItemStack item = ItemBuilder.fromConfig(s, ph).build();
        if (action == null) gui.set(s.getInt("slot"), item);
        else gui.set(s.getInt("slot"), item, e -> action.accept(e.getClick()));
    }

    /**
     * Takes the configured content slots, dropping duplicates and any slot in the bottom row or
     * beyond, because paging uses that row. If none remain, it falls back to the grid inside the
     * border: for 6 rows that is rows 1 to 4 and columns 1 to 7, slots 10..16 through 37..43, 28
     * slots in all.
     */
    private List<Integer> contentSlots(int rows) {
        List<Integer> list = module.config().getIntegerList("gui.content-slots").stream()
                .filter(slot -> slot >= 0 && slot < (rows - 1) * 9).distinct().toList();
        if (!list.isEmpty()) return list;
        list = new ArrayList<>();
        for (int row = 1; row < rows - 1; row++)
            for (int col = 1; col < 8; col++) list.add(row * 9 + col);
        return list;
    }

    /**
     * Paging buttons sit in the bottom row: base is that row's first slot and the configured slot
     * is an offset from it, 3 for previous and 5 for next by default, so with 6 rows they land at
     * 48 and 50. Each is placed only when a page exists in its direction, and it reopens through
     * the given callback.
     */
    private void paging(Gui gui, Player player, int rows, int page, int pages, IntConsumer reopen) {
        int base = (rows - 1) * 9;
        // Pages are zero-based internally but shown one-based, so page index 0 displays as 1.
        TagResolver[] ph = {Text.ph("page", page + 1), Text.ph("pages", pages)};
        ConfigurationSection prev = section("previous");
        if (page > 0 && prev != null) gui.set(base + prev.getInt("slot", 3), ItemBuilder.fromConfig(prev, ph).build(),
                e -> { module.sound(player, "page"); reopen.accept(page - 1); });
        ConfigurationSection next = section("next");
        if (page < pages - 1 && next != null) gui.set(base + next.getInt("slot", 5), ItemBuilder.fromConfig(next, ph).build(),
                e -> { module.sound(player, "page"); reopen.accept(page + 1); });
    }

    /**
     * Sets the skull owner only when the configured material is PLAYER_HEAD, compared
     * case-insensitively; any other material keeps the plain configured item.
     */
    private ItemStack head(ConfigurationSection section, UUID uuid, TagResolver... ph) {
        ItemBuilder builder = ItemBuilder.fromConfig(section, ph);
        if (section != null && "PLAYER_HEAD".equalsIgnoreCase(section.getString("material", ""))) builder.head(uuid.toString());
        return builder.build();
    }

    // === Claim list ===
    void openList(Player viewer, UUID owner, int requestedPage) {
        // A null owner lists the admin claims. The result is copied into a new list before sorting
        // by id, so the manager's collection is not reordered and each page slices the same order.
        List<Claim> claims = new ArrayList<>(owner == null ? module.manager().adminClaims() : module.manager().owned(owner));
        claims.sort(Comparator.comparingInt(Claim::id));
        // Fixed at six rows, ignoring any configured row count for the list.
        int rows = 6;
        List<Integer> slots = contentSlots(rows);
        // Ceiling division with a floor of one page: with 28 slots, 0 claims give 1 page, 28 give
        // 1 and 29 give 2. With six rows contentSlots never returns an empty list, so the division
        // is not by zero.
        int pages = Math.max(1, (claims.size() + slots.size() - 1) / slots.size());
        // Clamps the requested page, so a page number that is too high after claims were removed
        // lands on the last page, and a negative one lands on the first.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        String ownerName = owner == null ? module.raw("admin-owner") : module.playerName(owner);
        // Always false for the admin listing, because the viewer's UUID never equals a null owner.
        boolean self = viewer.getUniqueId().equals(owner);
        // The admin listing has no owner, so remaining, used and total all show as zero.
        long remaining = owner == null ? 0 : module.remainingBlocks(owner);
        long used = owner == null ? 0 : module.manager().used(owner);
        // The limit placeholder is filled only when viewers look at their own list; everyone else
        // sees a question mark.
        TagResolver[] ph = {
                Text.ph("page", page + 1), Text.ph("pages", pages), Text.ph("count", claims.size()),
                Text.ph("player", ownerName), Text.ph("remaining", remaining), Text.ph("used", used),
                Text.ph("total", owner == null ? 0 : module.data(owner).blocks),
                Text.ph("limit", self ? module.limitText(module.claimLimit(viewer)) : "?")
        };
        Gui gui = new Gui(rows, module.config().getString(self ? "gui.list.title" : "gui.list.title-other", "Claims"), ph);
        gui.fill(filler());
        // The border fill comes first, then the content slots are emptied, so unused slots on the
        // last page show blank instead of panes.
        for (int slot : slots) gui.clear(slot);

        // With 28 slots, page index 1 starts at claim 28, and the loop stops early once the list
        // runs out.
        int start = page * slots.size();
        for (int i = 0; i < slots.size() && start + i < claims.size(); i++) {
            Claim claim = claims.get(start + i);
            // Admin claims take their icon from a separate config section.
            ItemStack icon = ItemBuilder.fromConfig(
                    section(claim.isAdmin() ? "list.admin-claim" : "list.claim"),
                    module.service().placeholders(claim)).build();
            // The handler captures the clamped page, so any rebuild returns the viewer to the same
            // page.
            gui.set(slots.get(i), icon, e -> clickClaim(viewer, claim, e.getClick(), owner, page));
        }
        // The empty-state item appears only when there are no claims at all.
        if (claims.isEmpty()) button(gui, "list.empty", null, ph);
        button(gui, "list.info", null, ph);
        button(gui, "list.close", click -> { module.sound(viewer, "click"); viewer.closeInventory(); }, ph);
        paging(gui, viewer, rows, page, pages, p -> openList(viewer, owner, p));
        show(viewer, gui);
        module.sound(viewer, "open");
    }

    private void clickClaim(Player viewer, Claim claim, ClickType click, UUID owner, int page) {
        // The claim may have been removed while the menu stayed open; in that case the list is
        // rebuilt instead of acting on the claim. Shift is tested first, so a shift-right click
        // also teleports.
        if (module.manager().get(claim.id()) == null) { openList(viewer, owner, page); return; }
        if (click.isShiftClick()) {
            teleport(viewer, claim);
        } else if (click.isRightClick()) {
            viewer.closeInventory();
            module.visuals().show(viewer, claim, module.visuals().styleFor(viewer, claim));
            module.msg(viewer, "showing-claim", module.service().placeholders(claim));
            module.sound(viewer, "click");
        } else {
            module.sound(viewer, "click");
            openClaim(viewer, claim);
        }
    }

    // === Claim manage menu ===
    void openClaim(Player player, Claim claim) {
        // Closes the inventory instead of building a menu for a claim that no longer exists.
        if (module.manager().get(claim.id()) == null) { player.closeInventory(); return; }
        TagResolver[] ph = module.service().placeholders(claim);
        // The manage menu defaults to four rows when the config sets none.
        int rows = rows("claim", 4);
        Gui gui = new Gui(rows, module.config().getString("gui.claim.title", "<claim>"), ph);
        gui.fill(filler());

        // Two separate checks: manage unlocks flags, trust, bans and the entry texts, while
        // owner-or-admin unlocks rename and abandon.
        boolean manage = module.canManage(player, claim);
        boolean owner = module.isOwnerOrAdmin(player, claim);
        button(gui, "claim.info", null, ph);

        if (manage) {
            button(gui, "claim.flags", click -> { module.sound(player, "click"); openFlags(player, claim); }, ph);
            button(gui, "claim.trust", click -> { module.sound(player, "click"); openTrust(player, claim, 0); }, ph);
            button(gui, "claim.bans", click -> { module.sound(player, "click"); openBans(player, claim, 0); }, ph);
            button(gui, "claim.greeting", click -> {
                // A shift-click clears both texts: the greeting first, then the farewell only if
                // the first call returned no error. A failure reports the first error together
                // with the configured maximum length.
                if (click.isShiftClick()) {
                    String error = module.service().setText(player, claim, true, null);
                    if (error == null) error = module.service().setText(player, claim, false, null);
                    if (error != null) { module.msg(player, error, Text.ph("max", module.config().getInt("movement.max-greeting-length", 64))); module.sound(player, "error"); }
                    else { module.msg(player, "greeting-cleared"); module.sound(player, "success"); }
                    // Reopens after either outcome so the placeholders refresh; the return stops
                    // the chat prompt below from also starting.
                    openClaim(player, claim);
                    return;
                }
                // A left or middle click edits the greeting, and a right-click edits the farewell.
                boolean greeting = !click.isRightClick();
                ChatInput.ask(player, module.raw(greeting ? "ask-greeting" : "ask-farewell"), text -> {
                    String error = module.service().setText(player, claim, greeting, text);
                    if (error != null) { module.msg(player, error, Text.ph("max", module.config().getInt("movement.max-greeting-length", 64))); module.sound(player, "error"); }
                    else { module.msg(player, greeting ? "greeting-set" : "farewell-set", Text.ph("text", text)); module.sound(player, "success"); }
                    // The answer arrives later through chat, so the claim is checked again before
                    // the menu is rebuilt on it.
                    if (module.manager().get(claim.id()) != null) openClaim(player, claim);
                });
            }, ph);
        }

        if (owner) {
            // Rename goes through chat input; after the service call the menu reopens only if the
            // claim still exists.
            button(gui, "claim.rename", click -> ChatInput.ask(player, module.raw("ask-name"), name -> {
                String error = module.service().rename(player, claim, name);
                if (error != null) { module.msg(player, error); module.sound(player, "error"); }
                else { module.msg(player, "renamed", Text.ph("claim", claim.name())); module.sound(player, "success"); }
                if (module.manager().get(claim.id()) != null) openClaim(player, claim);
            }), ph);
            // Abandon passes through the confirm screen. On yes it checks again that the claim
            // exists, then closes the inventory before abandoning; on no it returns to this menu.
            // The placeholders are the ones captured when this menu was built.
            button(gui, "claim.abandon", click -> confirm(player, "abandon", ph,
                    () -> { if (module.manager().get(claim.id()) != null) { player.closeInventory(); module.service().abandon(player, claim); } },
                    () -> openClaim(player, claim)), ph);
        }

        // Closes the menu before showing the outline, then reports it with the placeholders
        // captured when the menu was built.
        button(gui, "claim.visualize", click -> {
            player.closeInventory();
            module.visuals().show(player, claim, module.visuals().styleFor(player, claim));
            module.msg(player, "showing-claim", ph);
            module.sound(player, "click");
        }, ph);

        // The button appears when teleport is enabled or for admins; teleport repeats the full
        // permission check when clicked.
        if (module.config().getBoolean("teleport.enabled", false) || player.hasPermission("core.claims.admin"))
            button(gui, "claim.teleport", click -> teleport(player, claim), ph);

        // Back opens the first page of the claim owner's list; a null owner opens the admin
        // listing.
        button(gui, "claim.back", click -> { module.sound(player, "click"); openList(player, claim.owner(), 0); }, ph);
        button(gui, "claim.close", click -> { module.sound(player, "click"); player.closeInventory(); }, ph);
        show(player, gui);
    }

    void teleport(Player player, Claim claim) {
        // Admins skip every condition; anyone else needs teleport enabled, the teleport
        // permission, and ACCESS as checked by module.can.
        boolean admin = player.hasPermission("core.claims.admin");
        if (!admin && !(module.config().getBoolean("teleport.enabled", false)
                && player.hasPermission("core.claims.teleport") && module.can(player, claim, TrustLevel.ACCESS))) {
            module.msg(player, "teleport-disabled"); module.sound(player, "error"); return;
        }
        World world = claim.world();
        // A null world means the claim's world is not available, so the stored world name is
        // reported instead.
        if (world == null) {
            module.msg(player, "world-missing", Text.ph("world", claim.worldName())); module.sound(player, "error"); return;
        }
        player.closeInventory();
        int x = claim.centerX();
        int z = claim.centerZ();
        // Targets the centre of the block column, one block above its highest block: a centre of
        // x=10, z=-4 with the top block at y=63 gives 10.5, 64, -3.5.
        Location target = new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5);
        module.msg(player, "teleporting", module.service().placeholders(claim));
        // The warmup is -1 when the config has none. The callback plays the sound only if the
        // teleport succeeded and the player is still online.
        module.plugin().teleports().teleport(player, target, module.config().getInt("teleport.warmup", -1),
                success -> { if (success && player.isOnline()) module.sound(player, "teleport"); });
    }

    // === Flags ===
    void openFlags(Player player, Claim claim) {
        // Closes the inventory instead of building flags for a claim that no longer exists.
        if (module.manager().get(claim.id()) == null) { player.closeInventory(); return; }
        TagResolver[] ph = module.service().placeholders(claim);
        Gui gui = new Gui(rows("flags", 4), module.config().getString("gui.flags.title", "Flags"), ph);
        gui.fill(filler());
        // Both state texts go in through phParsed, unlike the plain flag key placeholder.
        String on = module.config().getString("format.flag-on", "<green>Enabled");
        String off = module.config().getString("format.flag-off", "<red>Disabled");
        // Walks the flags in enum order and skips any flag that is not editable or has no
        // positioned item.
        for (ClaimFlag flag : ClaimFlag.values()) {
            if (!module.editableFlags().contains(flag)) continue;
            ConfigurationSection s = section("flags.items." + flag.key());
            if (s == null || s.getInt("slot", -1) < 0) continue;
            boolean value = module.flag(claim, flag);
            ItemBuilder builder = ItemBuilder.fromConfig(s,
                    Text.phParsed("state", value ? on : off), Text.ph("flag", flag.key()));
            // Enabled flags glow unless the config turns glowing off; the default is on.
            if (value && module.config().getBoolean("gui.flags.glow-when-enabled", true)) builder.glow();
            gui.set(s.getInt("slot"), builder.build(), e -> {
                // A null result means the toggle was refused: only the error sound plays and the
                // menu is not rebuilt.
                Boolean now = module.service().toggleFlag(player, claim, flag);
                if (now == null) { module.sound(player, "error"); return; }
                module.sound(player, now ? "flag-on" : "flag-off");
                openFlags(player, claim);
            });
        }
        button(gui, "flags.back", click -> { module.sound(player, "click"); openClaim(player, claim); }, ph);
        show(player, gui);
        module.sound(player, "open");
    }

    // === Trust ===
    void openTrust(Player player, Claim claim, int requestedPage) {
        if (module.manager().get(claim.id()) == null) { player.closeInventory(); return; }
        // The keys are copied, and the page order follows the trusted map's key order.
        List<UUID> trusted = new ArrayList<>(claim.trusted().keySet());
        int rows = 6;
        List<Integer> slots = contentSlots(rows);
        int pages = Math.max(1, (trusted.size() + slots.size() - 1) / slots.size());
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        TagResolver[] ph = module.service().placeholders(claim, Text.ph("page", page + 1), Text.ph("pages", pages));
        Gui gui = new Gui(rows, module.config().getString("gui.trust.title", "Trusted"), ph);
        gui.fill(filler());
        for (int slot : slots) gui.clear(slot);

        // Decides whether the tier cycle on each entry may reach MANAGER.
        boolean owner = module.isOwnerOrAdmin(player, claim);
        int start = page * slots.size();
        for (int i = 0; i < slots.size() && start + i < trusted.size(); i++) {
            UUID uuid = trusted.get(start + i);
            TrustLevel level = claim.explicitTrust(uuid);
            ItemStack icon = head(section("trust.entry"), uuid,
                    Text.ph("player", module.playerName(uuid)), Text.phParsed("level", module.service().trustName(level)));
            gui.set(slots.get(i), icon, e -> {
                // A right-click removes the trust entry; any other click moves the player's
                // explicit level to the next tier.
                if (e.getClick().isRightClick()) {
                    String error = module.service().untrust(player, claim, uuid);
                    if (error != null) { module.msg(player, error); module.sound(player, "error"); }
                    else { module.msg(player, "untrusted", Text.ph("player", module.playerName(uuid)), Text.ph("claim", claim.name())); module.sound(player, "untrust"); }
                } else {
                    TrustLevel current = claim.explicitTrust(uuid);
                    // If the player lost trust in the meantime there is no explicit level, so the
                    // click does nothing and the menu is not refreshed.
                    if (current == null) return;
                    // Owners and admins, or any manager when the config allows it, can cycle up to
                    // MANAGER; otherwise BUILD wraps back to ACCESS.
                    boolean managers = owner || module.config().getBoolean("trust.managers-can-add-managers", false);
                    String error = module.service().trust(player, claim, uuid, current.next(managers));
                    if (error != null) { module.msg(player, error); module.sound(player, "error"); }
                    else module.sound(player, "trust");
                }
                // Rebuilds at the same page; if the list shrank, openTrust clamps it to the last
                // page.
                openTrust(player, claim, page);
            });
        }
        if (trusted.isEmpty()) button(gui, "trust.empty", null, ph);

        button(gui, "trust.add", click -> ChatInput.ask(player, module.raw("ask-trust"), name -> {
            UUID target = module.resolve(name);
            if (target == null) { module.msg(player, "never-joined", Text.ph("player", name)); module.sound(player, "error"); }
            else {
                // A default level that does not parse gives null, which falls back to BUILD.
                TrustLevel level = TrustLevel.parse(module.config().getString("trust.default-level", "build"));
                String error = module.service().trust(player, claim, target, level == null ? TrustLevel.BUILD : level);
                if (error != null) { module.msg(player, error); module.sound(player, "error"); }
                else { module.msg(player, "trusted", Text.ph("player", module.playerName(target)), Text.ph("claim", claim.name()),
                        Text.phParsed("level", module.service().trustName(claim.explicitTrust(target)))); module.sound(player, "trust"); }
            }
            // The chat answer arrives later, so the menu is rebuilt only if the claim still
            // exists.
            if (module.manager().get(claim.id()) != null) openTrust(player, claim, page);
        }), ph);

        button(gui, "trust.public", click -> {
            // Checked again at click time because the claim or the player's rights may have
            // changed since the menu opened; on failure the menu closes.
            if (module.manager().get(claim.id()) == null || !module.canManage(player, claim)) {
                module.msg(player, "not-manager"); module.sound(player, "error"); player.closeInventory(); return;
            }
            TrustLevel current = claim.publicTrust();
            // A left-click cycles public trust from none to ACCESS, CONTAINERS, BUILD and back to
            // none, never reaching MANAGER; a right-click always clears it.
            TrustLevel next = current == null ? TrustLevel.ACCESS : current == TrustLevel.ACCESS ? TrustLevel.CONTAINERS
                    : current == TrustLevel.CONTAINERS ? TrustLevel.BUILD : null;
            if (click.isRightClick()) next = null;
            module.service().setPublicTrust(claim, next);
            module.sound(player, next == null ? "untrust" : "trust");
            openTrust(player, claim, page);
        }, ph);

        button(gui, "trust.back", click -> { module.sound(player, "click"); openClaim(player, claim); }, ph);
        paging(gui, player, rows, page, pages, p -> openTrust(player, claim, p));
        show(player, gui);
        module.sound(player, "open");
    }

    // === Bans ===
    void openBans(Player player, Claim claim, int requestedPage) {
        if (module.manager().get(claim.id()) == null) { player.closeInventory(); return; }
        // Copies the banned set into a list so it can be sliced by index for paging.
        List<UUID> banned = new ArrayList<>(claim.banned());
        int rows = 6;
        List<Integer> slots = contentSlots(rows);
        int pages = Math.max(1, (banned.size() + slots.size() - 1) / slots.size());
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        TagResolver[] ph = module.service().placeholders(claim, Text.ph("page", page + 1), Text.ph("pages", pages));
        Gui gui = new Gui(rows, module.config().getString("gui.bans.title", "Banned"), ph);
        gui.fill(filler());
        for (int slot : slots) gui.clear(slot);

        int start = page * slots.size();
        for (int i = 0; i < slots.size() && start + i < banned.size(); i++) {
            UUID uuid = banned.get(start + i);
            ItemStack icon = head(section("bans.entry"), uuid, Text.ph("player", module.playerName(uuid)));
            // Any click on a head unbans that player, then the current page is rebuilt.
            gui.set(slots.get(i), icon, e -> {
                String error = module.service().unban(player, claim, uuid);
                if (error != null) { module.msg(player, error); module.sound(player, "error"); }
                else { module.msg(player, "unbanned", Text.ph("player", module.playerName(uuid)), Text.ph("claim", claim.name())); module.sound(player, "success"); }
                openBans(player, claim, page);
            });
        }
        if (banned.isEmpty()) button(gui, "bans.empty", null, ph);

        button(gui, "bans.add", click -> ChatInput.ask(player, module.raw("ask-ban"), name -> {
            UUID target = module.resolve(name);
            if (target == null) { module.msg(player, "never-joined", Text.ph("player", name)); module.sound(player, "error"); }
            else {
                String error = module.service().ban(player, claim, target);
                if (error != null) { module.msg(player, error); module.sound(player, "error"); }
                else { module.msg(player, "banned", Text.ph("player", module.playerName(target)), Text.ph("claim", claim.name())); module.sound(player, "ban"); }
            }
            // The chat answer arrives later, so the menu is rebuilt only if the claim still
            // exists.
            if (module.manager().get(claim.id()) != null) openBans(player, claim, page);
        }), ph);

        button(gui, "bans.back", click -> { module.sound(player, "click"); openClaim(player, claim); }, ph);
        paging(gui, player, rows, page, pages, p -> openBans(player, claim, p));
        show(player, gui);
        module.sound(player, "open");
    }

    // === Confirmation ===
    void confirm(Player player, String type, TagResolver[] ph, Runnable onConfirm, Runnable onCancel) {
        // A generic yes/no screen that defaults to three rows; its info item comes from a per-type
        // section such as confirm.abandon-info.
        Gui gui = new Gui(rows("confirm", 3), module.config().getString("gui.confirm.title", "Are you sure?"), ph);
        gui.fill(filler());
        button(gui, "confirm." + type + "-info", null, ph);
        button(gui, "confirm.yes", click -> { module.sound(player, "confirm"); onConfirm.run(); }, ph);
        button(gui, "confirm.no", click -> {
            module.sound(player, "click");
            // Without a cancel action, the no button simply closes the menu.
            if (onCancel != null) onCancel.run(); else player.closeInventory();
        }, ph);
        show(player, gui);
        module.sound(player, "open");
    }
}
