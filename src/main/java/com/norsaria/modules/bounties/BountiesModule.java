/*
 * Runs a bounty system in which players pay to put money on another player's head, and whoever
 * kills that player collects it. Live bounties sit in a map keyed by target UUID, each holding a
 * list of per-setter contributions, and every change is mirrored into storage. onEnable loads the
 * map, then registers the command, a repeating expiry timer and a scoreboard placeholder. The
 * command routes to placement, listing, checking, the hunter leaderboard and admin removal.
 * Placement withdraws the cost before adding a contribution, a death hands the whole total to the
 * killer, and expiry or removal refunds each contribution to its setter.
 */
package com.norsaria.modules.bounties;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.modules.teams.TeamsModule;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;

/**
 * Place money on players' heads; whoever kills them collects it.
 *
 * <p>Money is <b>escrowed as paid, per contributor</b>: every placement withdraws the chosen amount
 * immediately and keeps a record of who put in what. The killer receives the whole escrow on a claim;
 * a removed or expired contribution refunds its contributor the escrowed amount.
 */
public final class BountiesModule extends com.norsaria.module.Module implements Listener {

    /**
     * Subcommands offered by tab completion only; execute also accepts aliases such as "place" or
     * "info", and complete appends "remove" for admins.
     */
    private static final List<String> SUBS = List.of("set", "add", "list", "top", "check", "help");

    /**
     * Set at the end of onEnable and nulled in onDisable; volatile so the static bountyOn sees the
     * current value and returns 0 while the module is off.
     */
    private static volatile BountiesModule instance;

    private final BountyStorage storage;
    /**
     * Changed in place by placement, removal, expiry and claims. A bounty whose list empties is
     * dropped by expire, while sorted, check and onDeath skip bounties that have no contributions.
     */
    private final Map<UUID, Bounty> bounties = new ConcurrentHashMap<>();
    /**
     * Last successful placement per setter in epoch millis, written only after the withdrawal
     * succeeds, so a failed payment never starts the cooldown; it is not stored and starts empty
     * with each module instance.
     */
    private final Map<UUID, Long> setCooldowns = new HashMap<>();
    /**
     * Weak keys let closed menu inventories be collected; onDisable closes any player whose top
     * inventory is still in this set.
     */
    private final Set<Inventory> openGuis = Collections.newSetFromMap(new WeakHashMap<>());

    private BountyMenus menus;
    /**
     * Prevents a double registration, because registerPlaceholder runs both immediately and again
     * one tick later.
     */
    private boolean placeholderRegistered;

    public BountiesModule(NorsaRia plugin) {
        super(plugin, "bounties");
        this.storage = new BountyStorage(plugin);
    }

    @Override public String displayName() { return "Bounties"; }
    @Override public String description() { return "Put money on players' heads; the killer collects it"; }
    @Override public Material icon() { return Material.SKELETON_SKULL; }

    @Override
    protected void onEnable() {
        storage.init();
        // Cleared before loading so a re-enable does not keep entries from an earlier run.
        bounties.clear();
        bounties.putAll(storage.loadAll());
        menus = new BountyMenus(this);
        instance = this;

        listen(this);
        command("bounty").aliases("bounties", "hit").permission("core.bounty")
                .description("Place and view bounties")
                .executor(this::execute)
                .completer(this::complete)
                .register();

        // Minutes converted to ticks (×20 ticks per second ×60): the default 10 gives 12000 ticks,
        // and anything below 1 is raised to 1 minute (1200 ticks).
        long period = Math.max(1, config().getLong("expiry.check-minutes", 10L)) * 20L * 60L;
        // The first expiry pass runs 600 ticks (30 seconds) after enable.
        timer(this::expire, 20L * 30L, period);

        // Scoreboard placeholder. The scoreboard module may not be loaded yet at this point.
        registerPlaceholder();
        // If the first call succeeded, the flag turns this retry into a no-op; otherwise it
        // catches a scoreboard module that became active during the first tick.
        later(this::registerPlaceholder, 1L);
    }

    @Override
    protected void onDisable() {
        if (placeholderRegistered) {
            Placeholders.unregister("bounty");
            placeholderRegistered = false;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Menus belonging to this module are closed so nobody keeps clicking a GUI whose
            // module is off.
            if (openGuis.contains(Compat.topInventory(p))) p.closeInventory();
        }
        openGuis.clear();
        instance = null;
    }

    private void registerPlaceholder() {
        if (placeholderRegistered || !plugin.modules().isActive("scoreboard")) return;
        placeholderRegistered = true;
        Placeholders.register("bounty", p -> {
            double total = bountyOn(p.getUniqueId());
            // A total of zero or less shows the configured "none" text instead of a formatted
            // amount.
            return total <= 0 ? config().getString("placeholder-none", "<gray>None") : plugin.economy().format(total);
        });
    }

    /** Total bounty on a player's head, or 0 — used by the scoreboard placeholder. */
    public static double bountyOn(UUID target) {
        // Copied to a local so a concurrent onDisable cannot null the field between the check and
        // the map lookup.
        BountiesModule module = instance;
        if (module == null || target == null) return 0;
        Bounty bounty = module.bounties.get(target);
        return bounty == null ? 0 : bounty.total();
    }

    // --- Command ---------------------------------------------------------------------------------

    private void execute(CommandSender sender, String label, String[] args) {
        // A bare command with no arguments behaves like "list".
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set", "add", "place", "put" -> {
                // Only players can place a bounty because the cost is withdrawn from the sender's
                // balance.
                if (!(sender instanceof Player player)) { Text.send(sender, plugin.getConfig().getString("messages.players-only")); return; }
                if (args.length < 3) { error(player, "usage-set", Text.ph("label", label)); return; }
                double amount = Format.parseAmount(args[2]);
                // Input that Format.parseAmount turns into zero or less is rejected before any
                // lookup or payment.
                if (amount <= 0) { error(player, "invalid-amount", Text.ph("input", args[2])); return; }
                place(player, args[1], amount);
            }
            case "list" -> {
                // Players get the menu, while the console gets one text line per bounty.
                if (sender instanceof Player player) menus.list(player); else checkList(sender);
            }
            case "top" -> top(sender);
            case "check", "info", "view" -> {
                if (args.length < 2) {
                    // With no name given, a player checks their own head; the console needs a
                    // name.
                    if (sender instanceof Player player) check(sender, player.getName());
                    else error(sender, "usage-check", Text.ph("label", label));
                    return;
                }
                check(sender, args[1]);
            }
            case "remove", "delete", "clear" -> {
                // Removal refunds every contributor, so it is limited to the admin permission.
                if (!sender.hasPermission("core.bounty.admin")) { Text.send(sender, plugin.getConfig().getString("messages.no-permission")); return; }
                if (args.length < 2) { error(sender, "usage-remove", Text.ph("label", label)); return; }
                remove(sender, args[1]);
            }
            default -> help(sender, label);
        }
    }

    private void help(CommandSender sender, String label) {
        // The literal label replaces <label> before sending, so help shows whichever alias was
        // typed.
        for (String line : config().getStringList("messages.help")) Text.sendPlain(sender, line.replace("<label>", label));
        if (sender.hasPermission("core.bounty.admin")) {
            for (String line : config().getStringList("messages.help-admin")) Text.sendPlain(sender, line.replace("<label>", label));
        }
    }

    private List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(SUBS);
            if (sender.hasPermission("core.bounty.admin")) subs.add("remove");
            return subs;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                // Placement suggests online player names; check and remove suggest names of
                // existing bounties.
                case "set", "add", "place", "put" -> CoreCommand.players();
                case "check", "info", "view", "remove", "delete", "clear" -> bountyNames();
                default -> List.of();
            };
        }
        if (args.length == 3 && List.of("set", "add", "place", "put").contains(sub)) {
            double min = config().getDouble("min-amount", 100);
            // The third argument suggests the minimum and ten times the minimum, both in compact
            // lowercase form.
            return List.of(Format.compact(min).toLowerCase(Locale.ROOT), Format.compact(min * 10).toLowerCase(Locale.ROOT));
        }
        return List.of();
    }

    private List<String> bountyNames() {
        return bounties.values().stream().map(Bounty::targetName).toList();
    }

    // --- Placing ---------------------------------------------------------------------------------

    /** Resolves the target name, falling back to a UUID lookup for players who are not online. */
    void place(Player setter, String target, double amount) {
        Player online = Bukkit.getPlayerExact(target);
        // An online match the setter cannot see is handled like an offline target, through known
        // bounties or the UUID lookup below.
        if (online != null && setter.canSee(online)) {
            place(setter, online.getUniqueId(), online.getName(), online, amount);
            return;
        }
        // A case-insensitive match on an existing bounty's stored name avoids the slower UUID
        // lookup.
        Bounty known = byName(target);
        if (known != null) {
            place(setter, known.target(), known.targetName(), null, amount);
            return;
        }
        if (!config().getBoolean("allow-offline-targets", true)) {
            error(setter, "target-offline", Text.ph("player", target));
            return;
        }
        // The UUID lookup runs off the main thread; the result is applied back on it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID uuid = plugin.users().findUuid(target);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The setter may have left or the module may have stopped during the lookup; in
                // that case nothing happens and no money is taken.
                if (!setter.isOnline() || !isEnabled()) return;
                if (uuid == null) {
                    Text.send(setter, plugin.getConfig().getString("messages.player-not-found"), Text.ph("player", target));
                    sound(setter, "error");
                    return;
                }
                // The server's stored name is preferred; the typed name is used only when none is
                // known.
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                place(setter, uuid, name == null ? target : name, Bukkit.getPlayer(uuid), amount);
            });
        });
    }

    private void place(Player setter, UUID target, String targetName, Player targetOnline, double amount) {
        // Format.cents runs before every check, so the min, max and cap comparisons use the same
        // value that is later credited.
        amount = Format.cents(amount);

        if (target.equals(setter.getUniqueId())) {
            error(setter, "cannot-self");
            return;
        }
        // Exemption is a permission, so it is only checked when the target is online; an exempt
        // player who is offline can still receive a bounty.
        if (targetOnline != null && targetOnline.hasPermission("core.bounty.exempt")) {
            error(setter, "target-exempt", Text.ph("player", targetName));
            return;
        }

        // Optionally refuse to put contracts on teammates or allies.
        if (plugin.modules().isActive("teams")) {
            // Only when the teams module is active: blocking teammates defaults to on, blocking
            // allies defaults to off.
            if (config().getBoolean("block-teammates", true) && TeamsModule.sameTeam(setter.getUniqueId(), target)) {
                error(setter, "cannot-teammate", Text.ph("player", targetName));
                return;
            }
            if (config().getBoolean("block-allies", false) && TeamsModule.allied(setter.getUniqueId(), target)) {
                error(setter, "cannot-ally", Text.ph("player", targetName));
                return;
            }
        }

        double min = config().getDouble("min-amount", 100);
        // A max-amount of zero or less means there is no per-placement ceiling.
        double max = config().getDouble("max-amount", 0);
        if (amount < min) { error(setter, "below-minimum", Text.ph("min", plugin.economy().format(min))); return; }
        if (max > 0 && amount > max) { error(setter, "above-maximum", Text.ph("max", plugin.economy().format(max))); return; }

        Bounty existing = bounties.get(target);
        double totalCap = config().getDouble("max-total", 0);
        // The cap compares the current total plus the entered amount, before tax: with a cap of
        // 1000, an existing 900 and an entry of 200, the sum 1100 is refused.
        if (totalCap > 0 && (existing == null ? 0 : existing.total()) + amount > totalCap) {
            error(setter, "max-total", Text.ph("max", plugin.economy().format(totalCap)), Text.ph("player", targetName));
            return;
        }

        // Rate-limit how fast one player can fill a bounty.
        long cooldown = config().getLong("set-cooldown-seconds", 30) * 1000L;
        Long last = setCooldowns.get(setter.getUniqueId());
        long now = System.currentTimeMillis();
        // Admins skip the cooldown entirely.
        if (last != null && now - last < cooldown && !setter.hasPermission("core.bounty.admin")) {
            // The +1 rounds a partial second up: with 30000 ms of cooldown and 12500 elapsed,
            // 17500/1000 gives 17, so 18 seconds is shown and never 0.
            error(setter, "cooldown", Text.ph("time", Format.time((cooldown - (now - last)) / 1000 + 1)));
            return;
        }

        // The tax is a cut of the placer's money going into nobody's bounty. `added-on-top` makes that
        // literal: the bounty gets every coin entered and the setter pays for that plus their cut.
        double taxRate = Math.max(0, Math.min(100, config().getDouble("tax.percent", 10))) / 100.0;
        boolean addedOnTop = config().getBoolean("tax.added-on-top", true);
        // At 10% with an entry of 200: on top, the setter pays 220 and 200 is credited; otherwise
        // the setter pays 200 and 180 is credited.
        double cost = addedOnTop ? amount * (1.0 + taxRate) : amount;
        double credited = addedOnTop ? amount : amount * (1.0 - taxRate);
        // Round the cost up and the escrow down, so the escrow never exceeds what was paid. The
        // small allowance keeps float noise (200 × 1.1 = 220.00000000000003) from adding a cent.
        cost = Math.ceil(cost * 100 - 1e-6) / 100.0;
        credited = Math.floor(credited * 100) / 100.0;
        // Tax is whatever was paid but not credited, clamped so rounding cannot make it negative;
        // in the 200-on-top case it is 20.
        double tax = Math.max(0, cost - credited);

        // The withdrawal happens before any state change, so a failed payment leaves the map,
        // storage and cooldown untouched.
        if (!plugin.economy().withdraw(setter.getUniqueId(), cost)) {
            error(setter, "not-enough-money", Text.ph("cost", plugin.economy().format(cost)));
            return;
        }
        setCooldowns.put(setter.getUniqueId(), now);

        boolean added = existing != null;
        Bounty bounty = existing;
        if (bounty == null) {
            bounty = new Bounty(target, targetName);
            bounties.put(target, bounty);
        } else {
            // The name is refreshed because byName and check find targets by their stored name.
            bounty.targetName(targetName); // they may have changed their name since
        }

        Bounty.Contribution contribution = new Bounty.Contribution(
                UUID.randomUUID().toString(), setter.getUniqueId(), setter.getName(), credited, now);
        bounty.contributions().add(contribution);
        storage.insert(bounty, contribution);

        TagResolver ph = TagResolver.resolver(
                Text.ph("player", targetName),
                Text.ph("setter", setter.getName()),
                Text.ph("amount", plugin.economy().format(credited)),
                Text.ph("cost", plugin.economy().format(cost)),
                Text.ph("tax", plugin.economy().format(tax)),
                Text.ph("total", plugin.economy().format(bounty.total())));

        // The "added" message is used when the target already had a bounty and "placed" when this
        // placement created it.
        msg(setter, added ? "added" : "placed", ph);
        sound(setter, "place");
        Fx.burst(setter.getLocation().add(0, 1, 0), org.bukkit.Particle.SMOKE, 16, 0.05);

        if (targetOnline != null) {
            msg(targetOnline, "placed-on-you", ph);
            // Title fade-in, stay and fade-out, in ticks.
            Text.title(targetOnline, raw("placed-on-you-title"), raw("placed-on-you-subtitle"), 10, 50, 15, ph);
            sound(targetOnline, "target");
        }

        if (config().getBoolean("broadcast.set.enabled", true)
                && credited >= config().getDouble("broadcast.set.min-amount", 0)) {
            // Everyone except the setter and the target is told.
            for (Player p : Bukkit.getOnlinePlayers()) {
                // targetOnline is null for offline targets, and then only the setter is skipped.
                if (p == setter || p == targetOnline) continue;
                msg(p, added ? "broadcast-added" : "broadcast-placed", ph);
                sound(p, "broadcast-set");
            }
        }
    }

    // --- Lookups ---------------------------------------------------------------------------------

    private Bounty byName(String name) {
        for (Bounty bounty : bounties.values()) {
            // Linear scan that returns the first case-insensitive match on a stored name.
            if (bounty.targetName().equalsIgnoreCase(name)) return bounty;
        }
        return null;
    }

    private void check(CommandSender sender, String target) {
        Bounty bounty = byName(target);
        if (bounty == null) {
            Player online = Bukkit.getPlayerExact(target);
            // Falls back to an online player's UUID, which covers a target whose stored name is
            // out of date.
            if (online != null) bounty = bounties.get(online.getUniqueId());
        }
        // A bounty with no contributions is reported the same way as a missing one.
        if (bounty == null || bounty.contributions().isEmpty()) {
            error(sender, "no-bounty", Text.ph("player", target));
            return;
        }
        TagResolver ph = placeholders(bounty);
        for (String line : expand(config().getStringList("messages.check"), bounty,
                "messages.check-top-line", config().getInt("check-top-contributors", 3))) {
            Text.sendPlain(sender, line, ph);
        }
        if (sender instanceof Player player) sound(player, "click");
    }

    private void checkList(CommandSender sender) {
        // sorted drops empty bounties and orders by total, so the console sees the largest first.
        List<Bounty> all = sorted();
        if (all.isEmpty()) { msg(sender, "list-empty"); return; }
        for (Bounty bounty : all) msg(sender, "console-list-line", placeholders(bounty));
    }

    private void top(CommandSender sender) {
        int limit = config().getInt("top-size", 10);
        // The storage query completes later, and its callback schedules the output back onto the
        // main thread.
        storage.topHunters(limit).thenAccept(hunters -> Bukkit.getScheduler().runTask(plugin, () -> {
            // A player who logged out meanwhile gets nothing; a console sender always gets output.
            if (sender instanceof Player player && !player.isOnline()) return;
            if (hunters.isEmpty()) { msg(sender, "top-empty"); return; }
            Text.sendPlain(sender, raw("top-header"));
            // Ranks start at 1 and follow the order in which storage returns the hunters.
            int rank = 1;
            for (BountyStorage.Hunter hunter : hunters) {
                Text.sendPlain(sender, raw("top-line"),
                        Text.ph("position", rank++),
                        Text.ph("player", hunter.name()),
                        Text.ph("amount", plugin.economy().format(hunter.claimed())),
                        Text.ph("claims", hunter.claims()));
            }
            if (sender instanceof Player player) sound(player, "click");
        }));
    }

    /** Live bounties ordered by total, highest first. */
    List<Bounty> sorted() {
        List<Bounty> all = new ArrayList<>();
        for (Bounty bounty : bounties.values()) {
            if (!bounty.contributions().isEmpty()) all.add(bounty);
        }
        // Arguments are swapped in the comparison so the sort runs highest total first.
        all.sort((a, b) -> Double.compare(b.total(), a.total()));
        return all;
    }

    TagResolver placeholders(Bounty bounty) {
        return TagResolver.resolver(
                Text.ph("player", bounty.targetName()),
                Text.ph("total", plugin.economy().format(bounty.total())),
                Text.ph("contributors", bounty.contributors().size()),
                Text.ph("placements", bounty.contributions().size()),
                Text.ph("age", Format.time((System.currentTimeMillis() - bounty.oldest()) / 1000)),
                Text.ph("expires", expiresIn(bounty)),
                Text.phParsed("status", raw(Bukkit.getPlayer(bounty.target()) != null
                        ? "status-online" : "status-offline")));
    }

    /**
     * Counts from the oldest contribution, so the result is when the first refund happens, not
     * when the whole bounty ends: with 7 days and the oldest placed 6 days ago, about a day is
     * shown. It is clamped to at least 1 second so a due contribution awaiting the next timer pass
     * does not show a negative time.
     */
    private String expiresIn(Bounty bounty) {
        long days = config().getLong("expiry.days", 7);
        if (days <= 0) return raw("never-expires");
        long left = bounty.oldest() + days * 86_400_000L - System.currentTimeMillis();
        return Format.time(Math.max(1, left / 1000));
    }

    /**
     * Expands a {@code <top_contributors>} template line into one line per leading contributor. The line
     * carries the prefix/suffix around the token, so any markup style works.
     */
    List<String> expand(List<String> template, Bounty bounty, String linePath, int limit) {
        // Lines without the token are copied as they are; a line with the token is repeated once
        // per contributor up to the limit, so a limit of 3 with 5 contributors gives 3 lines, and
        // with no contributors the line disappears.
        List<String> out = new ArrayList<>();
        for (String line : template) {
            if (!line.contains("<top_contributors>")) { out.add(line); continue; }
            List<Bounty.Contributor> contributors = bounty.contributors();
            String itemFormat = config().getString(linePath,
                    " <gray><position>. <white><name></white> <dark_gray>- <green><amount>");
            for (int i = 0; i < Math.min(limit, contributors.size()); i++) {
                // Contributors are taken in the order bounty.contributors() returns them.
                Bounty.Contributor c = contributors.get(i);
                out.add(line.replace("<top_contributors>", itemFormat
                        .replace("<position>", String.valueOf(i + 1))
                        // Names and amounts are escaped so they cannot inject MiniMessage tags.
                        .replace("<name>", SmallCaps.keep(Text.mini().escapeTags(c.name())))
                        .replace("<amount>", SmallCaps.keep(Text.mini().escapeTags(
                                plugin.economy().format(c.amount()))))));
            }
        }
        return out;
    }

    // --- Removal ---------------------------------------------------------------------------------

    private void remove(CommandSender sender, String target) {
        Bounty bounty = byName(target);
        if (bounty == null) { error(sender, "no-bounty", Text.ph("player", target)); return; }

        // The total is read before anything is removed so the confirmation can report it.
        double total = bounty.total();
        // Each contributor gets their escrowed amount back.
        for (Bounty.Contribution contribution : bounty.contributions()) {
            // Refunds go per contribution, so a setter who placed three times gets three deposits
            // and three messages.
            plugin.economy().deposit(contribution.setter(), contribution.amount());
            Player setter = Bukkit.getPlayer(contribution.setter());
            if (setter != null) {
                msg(setter, "refunded-removed", Text.ph("player", bounty.targetName()),
                        Text.ph("amount", plugin.economy().format(contribution.amount())));
            }
        }

        // The memory map and storage are both cleared for this target after all refunds are paid.
        bounties.remove(bounty.target());
        storage.deleteTarget(bounty.target());
        msg(sender, "removed", Text.ph("player", bounty.targetName()), Text.ph("total", plugin.economy().format(total)));
        if (sender instanceof Player player) sound(player, "click");
    }

    // --- Expiry ----------------------------------------------------------------------------------

    /**
     * Refunds anything older than the configured lifetime. Each contribution expires on its own, so a
     * fresh top-up does not keep an old contribution alive.
     */
    private void expire() {
        long lifetime = config().getLong("expiry.days", 7);
        // A lifetime of zero or less turns expiry off.
        if (lifetime <= 0) return;
        // With 7 days, every contribution created at or before now minus 604,800,000 ms is
        // refunded.
        long cutoff = System.currentTimeMillis() - lifetime * 86_400_000L;

        Iterator<Bounty> bountyIter = bounties.values().iterator();
        while (bountyIter.hasNext()) {
            Bounty bounty = bountyIter.next();
            Iterator<Bounty.Contribution> contribIter = bounty.contributions().iterator();
            while (contribIter.hasNext()) {
                Bounty.Contribution contribution = contribIter.next();
                // Only contributions strictly newer than the cutoff are kept; one created exactly
                // at the cutoff expires.
                if (contribution.created() > cutoff) continue;
                // The contribution leaves memory and storage before its refund is deposited.
                contribIter.remove();
                storage.delete(contribution.id());
                plugin.economy().deposit(contribution.setter(), contribution.amount());
                Player setter = Bukkit.getPlayer(contribution.setter());
                if (setter != null) {
                    msg(setter, "expired-refund", Text.ph("player", bounty.targetName()),
                            Text.ph("amount", plugin.economy().format(contribution.amount())));
                    sound(setter, "refund");
                }
            }
            // A bounty left with no contributions is dropped from the map through the iterator.
            if (bounty.contributions().isEmpty()) bountyIter.remove();
        }
    }

    // --- The kill --------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        Bounty bounty = bounties.get(victim.getUniqueId());
        // Nothing happens when there is no bounty, no contributions, no player killer, or the
        // victim killed themself.
        if (bounty == null || bounty.contributions().isEmpty()) return;
        Player killer = victim.getKiller();
        if (killer == null || killer == victim) return;

        // By default, a kill where either side is in a duel does not claim.
        if (!config().getBoolean("claim-in-duels", false)
                && (inDuel(killer) || inDuel(victim))) return;

        // A non-null value is the block reason and becomes the suffix of the "claim-blocked-"
        // message key.
        String blocked = abuse(killer, victim, bounty);
        if (blocked != null) {
            // The bounty stays in place; no money moves.
            msg(killer, "claim-blocked-" + blocked, Text.ph("player", victim.getName()));
            sound(killer, "error");
            return;
        }

        double total = bounty.total();
        // The claim tax is clamped to 0–100 percent and is not paid to anyone.
        double cut = Math.max(0, Math.min(100, config().getDouble("claim-tax-percent", 0))) / 100.0;
        // Floored to the cent: a total of 1000 at 15% pays 850.00, and 333.33 at 10% pays 299.99.
        double payout = Math.floor(total * (1 - cut) * 100) / 100.0;

        // The bounty is cleared from memory and storage before the deposit, then the payout is
        // recorded as a claim for the top list.
        bounties.remove(victim.getUniqueId());
        storage.deleteTarget(victim.getUniqueId());
        plugin.economy().deposit(killer.getUniqueId(), payout);
        storage.addClaim(killer.getUniqueId(), killer.getName(), payout);

        TagResolver ph = TagResolver.resolver(
                Text.ph("player", victim.getName()),
                Text.ph("killer", killer.getName()),
                Text.ph("total", plugin.economy().format(total)),
                Text.ph("amount", plugin.economy().format(payout)));

        msg(killer, "claimed", ph);
        Text.title(killer, raw("claimed-title"), raw("claimed-subtitle"), 5, 50, 15, ph);
        sound(killer, "claim");

        msg(victim, "claimed-victim", ph);
        Fx.burst(victim.getLocation().add(0, 1, 0), org.bukkit.Particle.TOTEM_OF_UNDYING, 50, 0.5);
        Fx.burst(victim.getLocation().add(0, 1, 0), org.bukkit.Particle.SOUL_FIRE_FLAME, 25, 0.12);

        if (config().getBoolean("broadcast.claim.enabled", true)
                && total >= config().getDouble("broadcast.claim.min-amount", 0)) {
            // Everyone except the killer is told.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == killer) continue;
                msg(p, "broadcast-claimed", ph);
                sound(p, "broadcast-claim");
            }
        }
    }

    /**
     * Why this kill must not pay out, or {@code null} if it should.
     */
    private String abuse(Player killer, Player victim, Bounty bounty) {
        ConfigurationSection anti = config().getConfigurationSection("anti-abuse");
        // With no anti-abuse section every check is off, including those whose defaults are true.
        if (anti == null) return null;

        // Checks run in order (same IP, teammates, allies, contributors), and the first hit
        // decides the reason.
        if (anti.getBoolean("same-ip", true) && sameIp(killer, victim)) return "ip";

        if (plugin.modules().isActive("teams")) {
            if (anti.getBoolean("teammates", true) && TeamsModule.sameTeam(killer.getUniqueId(), victim.getUniqueId())) {
                return "team";
            }
            if (anti.getBoolean("allies", false) && TeamsModule.allied(killer.getUniqueId(), victim.getUniqueId())) {
                return "ally";
            }
        }
        // Off by default, so by default a contributor who kills the target collects the whole
        // bounty.
        if (anti.getBoolean("contributors", false) && bounty.isContributor(killer.getUniqueId())) {
            return "contributor";
        }
        return null;
    }

    private static boolean sameIp(Player a, Player b) {
        InetSocketAddress one = a.getAddress();
        InetSocketAddress two = b.getAddress();
        // If either address is unknown, the players are treated as not sharing an IP.
        if (one == null || two == null || one.getAddress() == null || two.getAddress() == null) return false;
        return one.getAddress().equals(two.getAddress());
    }

    private boolean inDuel(Player player) {
        // When the duels module is inactive, nobody counts as in a duel.
        if (!plugin.modules().isActive("duels")) return false;
        DuelsModule duels = plugin.modules().get(DuelsModule.class);
        return duels != null && duels.inDuel(player);
    }

    // --- Join notice -----------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Bounty bounty = bounties.get(player.getUniqueId());
        if (bounty == null) return;
        // Keep the stored name current — name lookups are how a target is found.
        bounty.targetName(player.getName());
        if (!config().getBoolean("notify-on-join", true) || bounty.contributions().isEmpty()) return;
        // The notice is sent 40 ticks (2 seconds) after join, and only if the player is still
        // online.
        later(() -> {
            if (player.isOnline()) msg(player, "join-notice", placeholders(bounty));
        }, 40L);
    }

    // --- Plumbing --------------------------------------------------------------------------------

    void sound(Player player, String key) {
        // A missing sounds section makes the call silent.
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        if (section == null) return;
        Fx.sound(player, section.getString("sound"),
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
    }

    /**
     * Sends the message, and also plays the "error" sound when the sender is a player.
     */
    void error(CommandSender sender, String key, TagResolver... extra) {
        msg(sender, key, extra);
        if (sender instanceof Player player) sound(player, "error");
    }

    /**
     * Records a menu's inventory so onDisable can close it.
     */
    void track(com.norsaria.gui.Gui gui) { openGuis.add(gui.getInventory()); }

    /**
     * Plain map lookup; returns null when the target has no bounty.
     */
    Bounty bounty(UUID target) { return bounties.get(target); }
}
