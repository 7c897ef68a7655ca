/*
 * Turns a pending store order into console commands and player-facing effects. tryDeliver maps
 * each order line to a configured package and decides whether the buyer must be online and whether
 * a UUID is needed. It then claims the order in storage; the claim result is posted back through
 * module.sync, where deliver runs the package commands and then the raw commands. After the
 * commands, effects shows the title, message, sound, particles and broadcasts, plus at most one
 * firework. The inFlight set stops the same order id from starting a second claim while one is
 * still pending.
 */
package com.norsaria.modules.store;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Delivers orders on the main thread after claiming them in storage.
 */
final class StoreDelivery {

    private final StoreModule module;
    /**
     * Ids whose storage claim has started but whose completion task has not finished; an id is
     * added just before claim and removed in that task's finally block.
     */
    private final Set<String> inFlight = new HashSet<>();

    StoreDelivery(StoreModule module) {
        this.module = module;
    }

    /**
     * Schedules tryDeliver through module.sync instead of running it on the caller's thread.
     */
    void submit(StoreOrder order) {
        module.sync(() -> tryDeliver(order));
    }

    /**
     * Returns without changing anything when the module is off, the order is no longer pending or
     * a claim for it is already running, so a held order stays pending for a later call.
     */
    void tryDeliver(StoreOrder order) {
        if (!module.isEnabled() || !order.pending() || inFlight.contains(order.id())) {
            return;
        }

        // Every line must map to a current package; one unknown id marks the whole order failed
        // before any of its commands run.
        List<Resolved> resolved = new ArrayList<>();
        for (StoreOrder.Line line : order.lines()) {
            StorePackage pkg = module.rules().packages().get(line.packageId());
            if (pkg == null) {
                String error = "unknown package '" + line.packageId() + "' (removed from store.yml?)";
                module.storage().markFailed(order.id(), error);
                module.log(Level.WARNING, "Order " + order.id() + " for " + order.who()
                        + " failed: " + error + ". Fix store.yml and use /store resend " + order.id());
                return;
            }
            resolved.add(new Resolved(pkg, line.quantity()));
        }
        // An order with no package lines and no raw commands would deliver nothing, so it is
        // marked failed rather than left pending.
        if (resolved.isEmpty() && order.commands().isEmpty()) {
            module.storage().markFailed(order.id(), "empty order");
            return;
        }

        // Online is required if any package asks for it, or if there are raw commands and
        // raw-commands-require-online is true or unset; a UUID is required if any package needs it
        // or any raw command contains {uuid}.
        boolean needsOnline = resolved.stream().anyMatch(r -> r.pkg().requireOnline())
                || (!order.commands().isEmpty() && module.config().getBoolean("raw-commands-require-online", true));
        boolean needsUuid = resolved.stream().anyMatch(r -> r.pkg().needsUuid())
                || order.commands().stream().anyMatch(c -> c.contains("{uuid}"));

        Player player = online(order);
        if (needsOnline && player == null) {
            return; // held until the player is online
        }
        // An online player supplies both name and UUID; otherwise they come from the order or the
        // server's offline-player data, and OfflinePlayer.getName can be null for a player the
        // server has never seen.
        String name = player != null ? player.getName() : knownName(order);
        UUID uuid = player != null ? player.getUniqueId() : knownUuid(order, name);
        if (name == null || (needsUuid && uuid == null)) {
            return; // held: their name/uuid is not known yet
        }

        String id = order.id();
        inFlight.add(id);
        // The claim may complete off the main thread, so its result is re-posted through
        // module.sync; once that task runs, the error and not-won paths still reach the finally
        // that clears inFlight.
        module.storage().claim(id, name, uuid).whenComplete((claimed, error) -> {
            boolean scheduled = module.sync(() -> {
                try {
                    if (error != null || !Boolean.TRUE.equals(claimed)) {
                        return; // claim failed or was not won; nothing to do
                    }
                    // Presence is checked again because the player may have left during the claim;
                    // now may be null for orders that do not need the player online, and effects
                    // then skips the buyer-only parts.
                    Player now = online(order);
                    if (needsOnline && now == null) {
                        // The player left while the claim was pending: release it.
                        module.storage().unclaim(id);
                        return;
                    }
                    deliver(order, resolved, now, name, uuid);
                } finally {
                    inFlight.remove(id);
                }
            });
            // The main-thread task could not be scheduled; release a won claim.
            if (!scheduled && Boolean.TRUE.equals(claimed)) {
                module.storage().unclaim(id);
            }
        });
    }

    /**
     * Each package's command list runs once, or quantity times when repeatPerQuantity is set, and
     * each run sees {quantity} as the full quantity. For example, 2 commands bought 3 times with
     * repeat set give 6 dispatches. Raw commands follow with quantity 1 and an empty {package}.
     */
    private void deliver(StoreOrder order, List<Resolved> resolved, Player player, String name, UUID uuid) {
        // A missing UUID becomes an empty string so {uuid} is still replaced rather than left
        // literal.
        String uuidText = uuid == null ? "" : uuid.toString();
        int commands = 0;

        for (Resolved r : resolved) {
            int times = r.pkg().repeatPerQuantity() ? r.quantity() : 1;
            for (int i = 0; i < times; i++) {
                for (String command : r.pkg().commands()) {
                    commands += dispatch(order, apply(command, name, uuidText, r.quantity(), order.id(), r.pkg().id()));
                }
            }
        }
        for (String command : order.commands()) {
            commands += dispatch(order, apply(command, name, uuidText, 1, order.id(), ""));
        }

        // Effects and onDelivered run after all commands even if some threw, since dispatch
        // catches exceptions.
        effects(order, resolved, player, name);
        module.onDelivered(order);

        if (module.config().getBoolean("delivery.log-to-console", true)) {
            module.log(Level.INFO, "Delivered order " + order.id() + " (" + order.source() + ") to "
                    + name + ": " + summary(order) + " - " + commands + " command(s) run.");
        }
    }

    /** Placeholders: {player}, {uuid}, {quantity}, {order}, {package}. */
    private static String apply(String command, String name, String uuid, int quantity, String orderId, String packageId) {
        // Trims and drops one leading slash because dispatchCommand takes the command without it;
        // for example, " /give {player} diamond {quantity}" for PlayerOne with quantity 3 becomes
        // "give PlayerOne diamond 3".
        String out = command.trim();
        if (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out.replace("{player}", name)
                .replace("{uuid}", uuid)
                .replace("{quantity}", String.valueOf(quantity))
                .replace("{order}", orderId)
                .replace("{package}", packageId);
    }

    /**
     * Returns 1 for a dispatched command and 0 for an empty or throwing one, so a bad command
     * neither stops the rest nor counts in the logged total.
     */
    private int dispatch(StoreOrder order, String command) {
        if (command.isEmpty()) {
            return 0;
        }
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            return 1;
        } catch (Exception e) {
            module.log(Level.WARNING, "Order " + order.id() + ": command '" + command
                    + "' threw an error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Title, chat message, sound and particles go only to the buyer and only while online;
     * broadcasts go to every online player, once for each package whose broadcast text is not
     * empty.
     */
    private void effects(StoreOrder order, List<Resolved> resolved, Player player, String name) {
        TagResolver[] ph = {
                Text.ph("player", name),
                Text.phParsed("packages", packagesMini(order)),
                Text.ph("order", order.id())
        };

        if (player != null && player.isOnline()) {
            ConfigurationSection title = module.config().getConfigurationSection("delivery.title");
            if (title != null && title.getBoolean("enabled", true)) {
                Text.title(player, title.getString("title"), title.getString("subtitle"),
                        title.getInt("fade-in", 10), title.getInt("stay", 70), title.getInt("fade-out", 20), ph);
            }
            module.msg(player, "delivered", ph);
            module.play(player, "delivered");
            Particle particle = Fx.particle(module.config().getString("delivery.particle", "TOTEM_OF_UNDYING"), null);
            if (particle != null) {
                Fx.burst(player.getLocation().add(0, 1, 0), particle,
                        module.config().getInt("delivery.particle-count", 40), 0.35);
            }
        }

        boolean broadcasts = module.config().getBoolean("delivery.broadcast-enabled", true);
        // Keeps it to one firework even when several packages in the order request one.
        boolean fireworkDone = false;
        for (Resolved r : resolved) {
            if (broadcasts && !r.pkg().broadcast().isEmpty()) {
                TagResolver[] bph = {
                        Text.ph("player", name),
                        Text.phParsed("package", r.pkg().name()),
                        Text.ph("quantity", r.quantity()),
                        Text.phParsed("price", r.pkg().price())
                };
                for (Player online : Bukkit.getOnlinePlayers()) {
                    Text.sendPlain(online, r.pkg().broadcast(), bph);
                    module.play(online, "broadcast");
                }
            }
            if (r.pkg().firework() && !fireworkDone && player != null && player.isOnline()) {
                firework(player.getLocation().add(0, 1.2, 0));
                fireworkDone = true;
            }
        }
    }

    private void firework(Location location) {
        if (location.getWorld() == null || !module.config().getBoolean("delivery.firework.enabled", true)) {
            return;
        }
        // The firework is configured inside spawn and detonated a few ticks later.
        List<Color> colors = new ArrayList<>();
        // Colours are hex strings with an optional '#'; entries that fail to parse or fall outside
        // 24-bit RGB are skipped, and if none remain a single built-in colour is used.
        for (String hex : module.config().getStringList("delivery.firework.colors")) {
            try {
                colors.add(Color.fromRGB(Integer.parseInt(hex.replace("#", ""), 16)));
            } catch (IllegalArgumentException ignored) {
                // bad colour in config
            }
        }
        if (colors.isEmpty()) {
            colors.add(Color.fromRGB(0xA855F7));
        }
        Firework firework = location.getWorld().spawn(location, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(colors)
                    .withFade(Color.WHITE)
                    .flicker(true)
                    .trail(true)
                    .build());
            // setPersistent(false) keeps the entity from being saved with its chunk.
            meta.setPower(0);
            fw.setFireworkMeta(meta);
            fw.setPersistent(false);
            fw.getPersistentDataContainer().set(module.fireworkKey(), PersistentDataType.BYTE, (byte) 1);
        });
        // The delay is clamped to at least one tick, and detonation is skipped if the entity is no
        // longer valid by then.
        module.runLater(() -> {
            if (firework.isValid()) {
                firework.detonate();
            }
        }, Math.max(1, module.config().getInt("delivery.firework.detonate-after-ticks", 12)));
    }

    // ===== presence + identity ===============================================

    private static Player online(StoreOrder order) {
        // Looks up by UUID first and falls back to an exact name match, so orders carrying only a
        // name still find the player.
        if (order.uuid() != null) {
            Player player = Bukkit.getPlayer(order.uuid());
            if (player != null) {
                return player;
            }
        }
        return order.playerName() == null ? null : Bukkit.getPlayerExact(order.playerName());
    }

    private static String knownName(StoreOrder order) {
        if (order.playerName() != null) {
            return order.playerName();
        }
        if (order.uuid() == null) {
            return null;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(order.uuid());
        return offline.getName();
    }

    /**
     * getOfflinePlayerIfCached does not perform a remote lookup and returns null for names the
     * server has not cached; such orders stay held when a UUID is needed.
     */
    private static UUID knownUuid(StoreOrder order, String name) {
        if (order.uuid() != null) {
            return order.uuid();
        }
        if (name == null) {
            return null;
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : cached.getUniqueId();
    }

    // ===== formatting ========================================================

    /** MiniMessage list of the order's packages and its raw-command count. */
    String packagesMini(StoreOrder order) {
        // Package display names are joined with reset-gray separators so one name's styling does
        // not run into the next. The configured quantity-format is appended only for quantities
        // above 1, unknown ids are shown in white, and a raw-commands label gives the command
        // count.
        List<String> parts = new ArrayList<>();
        String quantity = module.raw("quantity-format");
        for (StoreOrder.Line line : order.lines()) {
            StorePackage pkg = module.rules().packages().get(line.packageId());
            String display = pkg != null ? pkg.name() : "<white>" + line.packageId();
            parts.add(line.quantity() > 1 ? display + "<reset>"
                    + quantity.replace("<quantity>", String.valueOf(line.quantity())) : display);
        }
        if (!order.commands().isEmpty()) {
            parts.add(module.raw("raw-commands-label").replace("<count>", String.valueOf(order.commands().size())));
        }
        return String.join("<reset><gray>, ", parts);
    }

    /**
     * Plain-text form for the console log, e.g. lines vip x1 and crate x3 plus two raw commands
     * give "vip x1, crate x3, 2 raw command(s)".
     */
    static String summary(StoreOrder order) {
        List<String> parts = new ArrayList<>();
        for (StoreOrder.Line line : order.lines()) {
            parts.add(line.packageId() + " x" + line.quantity());
        }
        if (!order.commands().isEmpty()) {
            parts.add(order.commands().size() + " raw command(s)");
        }
        return String.join(", ", parts);
    }

    /**
     * Pairs a looked-up package with its ordered quantity so deliver and effects reuse the lookup
     * done in tryDeliver.
     */
    private record Resolved(StorePackage pkg, int quantity) {
    }
}
