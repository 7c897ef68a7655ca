/*
 * Handles player-to-player teleport requests and a return command inside a plugin module. The
 * commands registered in onEnable lead to send, accept, deny, cancel and toggle, which all share
 * one in-memory list of TpaRequest records. A repeating timer drops requests that have lapsed, and
 * the quit handler drops any request involving the player who left. Accepting passes the move to
 * the plugin's teleport service, whose callback reports the outcome. The return command reads the
 * user's stored back location and compares it with death spots recorded by the death listener, so
 * a return to a death point gets extra rules.
 */
package com.norsaria.modules.tpa;

import com.norsaria.NorsaRia;
import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TpaModule extends com.norsaria.module.Module implements Listener {

    /**
     * Per-user flag key whose true value means the player refuses incoming requests; send reads it
     * and toggle flips it.
     */
    private static final String TOGGLE_FLAG = "tpa.disabled";

    /**
     * Shared by the request commands, the expiry timer and the quit handler. A request leaves it
     * on accept, deny, cancel, toggle-off, expiry or quit.
     */
    private final List<TpaRequest> requests = new ArrayList<>();
    /**
     * Per-sender cooldown, set only after a request has actually been stored.
     */
    private final Cooldowns requestCooldowns = new Cooldowns();
    /**
     * Per-player return cooldown, set only after a successful return teleport.
     */
    private final Cooldowns backCooldowns = new Cooldowns();
    /**
     * Last death location per player, compared with the back location to spot a death return;
     * removed on quit and after a successful death return.
     */
    private final Map<UUID, Location> deathLocations = new HashMap<>();

    public TpaModule(NorsaRia plugin) {
        super(plugin, "tpa");
    }

    @Override
    public String displayName() {
        return "Teleport Requests";
    }

    @Override
    public String description() {
        return "/tpa, /tpahere, /tptoggle and /back";
    }

    @Override
    public Material icon() {
        return Material.ENDER_PEARL;
    }

    @Override
    protected void onEnable() {
        // Registering this object as a listener is what routes death and quit events to onDeath
        // and onQuit.
        listen(this);
        // The completer offers other visible online players, and only for the first argument.
        command("tpa").aliases("tpask", "call").permission("core.tpa").playerOnly()
                .description("Ask to teleport to a player")
                .executor((sender, label, args) -> send((Player) sender, label, args, TpaRequest.Type.TPA))
                .completer((sender, args) -> args.length == 1 ? others((Player) sender) : List.of()).register();
        command("tpahere").aliases("tpah").permission("core.tpahere").playerOnly()
                .description("Ask a player to teleport to you")
                .executor((sender, label, args) -> send((Player) sender, label, args, TpaRequest.Type.HERE))
                .completer((sender, args) -> args.length == 1 ? others((Player) sender) : List.of()).register();
        // Accept and deny complete the names of players who have pending requests to the caller.
        command("tpaccept").aliases("tpyes", "tpaaccept").permission("core.tpa").playerOnly()
                .description("Accept a teleport request")
                .executor((sender, label, args) -> accept((Player) sender, args))
                .completer((sender, args) -> args.length == 1 ? incomingNames((Player) sender) : List.of()).register();
        command("tpdeny").aliases("tpno", "tpadeny").permission("core.tpa").playerOnly()
                .description("Deny a teleport request")
                .executor((sender, label, args) -> deny((Player) sender, args))
                .completer((sender, args) -> args.length == 1 ? incomingNames((Player) sender) : List.of()).register();
        // Completes the target names of the caller's own pending requests.
        command("tpcancel").aliases("tpacancel").permission("core.tpa").playerOnly()
                .description("Cancel your outgoing teleport requests")
                .executor((sender, label, args) -> cancel((Player) sender, args))
                .completer((sender, args) -> args.length == 1 ? outgoingNames((Player) sender) : List.of()).register();
        command("tptoggle").aliases("tpatoggle").permission("core.tptoggle").playerOnly()
                .description("Toggle receiving teleport requests")
                .executor((sender, label, args) -> toggle((Player) sender)).completer((sender, args) -> List.of())
                .register();
        // The flag is read once at enable (default true), so /back exists only if it was on at
        // that moment.
        if (config().getBoolean("back.enabled", true)) {
            command("back").aliases("return").permission("core.back").playerOnly()
                    .description("Return to your previous location")
                    .executor((sender, label, args) -> back((Player) sender)).completer((sender, args) -> List.of())
                    .register();
        }

        // Runs expire every 20 ticks after a 20-tick delay, so a request can outlive its expiry
        // time by up to one timer period.
        timer(this::expire, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        // Pending requests and death spots are dropped, while both cooldown objects are left as
        // they are.
        requests.clear();
        deathLocations.clear();
    }

    // region Requests

    private void send(Player sender, String label, String[] args, TpaRequest.Type type) {
        // With no target name, the usage message is sent with the typed label, so an alias such as
        // /call shows up in the text.
        if (args.length == 0) {
            msg(sender, type == TpaRequest.Type.TPA ? "usage-tpa" : "usage-tpahere", Text.ph("label", label));
            sound(sender, "error");
            return;
        }

        final Player target = Bukkit.getPlayer(args[0]);
        // A player the sender cannot see gets the same reply as an unknown name.
        if (target == null || !sender.canSee(target)) {
            Text.send(sender, plugin.getConfig().getString("messages.player-not-found"), Text.ph("player", args[0]));
            sound(sender, "error");
            return;
        }

        if (target.equals(sender)) {
            msg(sender, "cannot-self");
            sound(sender, "error");
            return;
        }

        // If either player stands in a world from blocked-worlds, the request is stopped unless
        // the sender holds the bypass permission.
        if (!sender.hasPermission("core.tpa.bypass-worlds")
                && (isBlockedWorld(sender) || isBlockedWorld(target))) {
            msg(sender, "world-blocked");
            sound(sender, "error");
            return;
        }

        if (plugin.users().get(target).flag(TOGGLE_FLAG, false)
                && !sender.hasPermission("core.tpa.bypass-toggle")) {
            msg(sender, "target-toggled", Text.ph("player", target.getName()));
            sound(sender, "error");
            return;
        }

        // Checks run in a fixed order: self, worlds, toggle, cooldown, duplicate, outgoing limit,
        // incoming limit. Each failure sends a message and the error sound, then returns without
        // changing any state.
        final long cooldown = requestCooldowns.remaining(sender.getUniqueId());
        if (cooldown > 0 && !sender.hasPermission("core.tpa.bypass-cooldown")) {
            msg(sender, "cooldown", Text.ph("seconds", cooldown));
            sound(sender, "error");
            return;
        }

        // Only one pending request per sender and target pair is allowed, whatever its type, so a
        // /tpahere after a /tpa to the same player is refused.
        if (find(sender.getUniqueId(), target.getUniqueId()) != null) {
            msg(sender, "already-sent", Text.ph("player", target.getName()));
            sound(sender, "error");
            return;
        }

        // With the default of 3, a sender who already has 3 pending requests is refused, since 3
        // >= 3.
        final int maxOutgoing = config().getInt("max-outgoing", 3);
        if (outgoing(sender.getUniqueId()).size() >= maxOutgoing) {
            msg(sender, "too-many-outgoing", Text.ph("max", maxOutgoing));
            sound(sender, "error");
            return;
        }

        // The target's incoming limit defaults to 5 and is checked after the sender's own limit.
        if (incoming(target.getUniqueId()).size() >= config().getInt("max-incoming", 5)) {
            msg(sender, "target-too-many", Text.ph("player", target.getName()));
            sound(sender, "error");
            return;
        }

        // The timeout has a floor of 5 seconds. A configured 2 becomes 5, giving expires = now +
        // 5000 ms, and the default of 60 gives now + 60000 ms.
        final int timeout = Math.max(5, config().getInt("timeout-seconds", 60));
        final long now = System.currentTimeMillis();
        final TpaRequest request = new TpaRequest(sender.getUniqueId(), sender.getName(), target.getUniqueId(),
                target.getName(), type, now, now + timeout * 1000L);

        requests.add(request);
        // The cooldown starts here, after the request is stored, so refused attempts never start
        // it.
        requestCooldowns.set(sender.getUniqueId(), config().getInt("cooldown-seconds", 10));

        msg(sender, type == TpaRequest.Type.TPA ? "request-sent" : "request-sent-here",
                Text.ph("player", target.getName()), Text.ph("seconds", timeout));
        sound(sender, "sent");
        notifyTarget(target, request, timeout);
    }

    private void notifyTarget(Player target, TpaRequest request, int timeout) {
        final String path = request.type() == TpaRequest.Type.TPA ? "notification.tpa" : "notification.here";
        // The %player% in the buttons text is filled in first, then the whole text is placed at
        // each <buttons> marker in the lines.
        final String buttons = config().getString("notification.buttons", "")
                .replace("%player%", request.senderName());

        for (String line : config().getStringList(path)) {
            Text.sendPlain(target, line.replace("<buttons>", buttons)
                            .replace("%player%", request.senderName()),
                    Text.ph("player", request.senderName()), Text.ph("seconds", timeout));
        }

        final String titleKey = request.type() == TpaRequest.Type.TPA ? "tpa" : "here";
        Text.title(target, config().getString("notification.title." + titleKey, ""),
                config().getString("notification.subtitle." + titleKey, ""), 5, 50, 10,
                Text.ph("player", request.senderName()));

        sound(target, "received");
    }

    private void accept(Player target, String[] args) {
        // pick has already messaged the player when nothing matches, so a null result just ends
        // the command.
        final TpaRequest request = pick(target, args);
        if (request == null) {
            return;
        }
        // The request is removed before the remaining checks, so an accept that fails (offline
        // requester, blocked world, duel) still uses it up and the requester must ask again.
        requests.remove(request);

        final Player requester = Bukkit.getPlayer(request.sender());
        if (requester == null) {
            msg(target, "requester-offline", Text.ph("player", request.senderName()));
            sound(target, "error");
            return;
        }

        // For TPA the requester moves to the accepter; for HERE the accepter moves to the
        // requester.
        final Player mover = request.type() == TpaRequest.Type.TPA ? requester : target;
        final Player destination = mover == requester ? target : requester;

        // The worlds are checked again because either player may have moved since the request was
        // sent. The check uses the requester's bypass permission, just as send does.
        if (!requester.hasPermission("core.tpa.bypass-worlds")
                && (isBlockedWorld(requester) || isBlockedWorld(target))) {
            msg(target, "world-blocked");
            sound(target, "error");
            return;
        }

        // Neither player may be in a duel or spectating one when the request is accepted.
        if (inDuel(requester) || inDuel(target)) {
            msg(target, "in-duel");
            sound(target, "error");
            return;
        }

        msg(target, "accepted", Text.ph("player", requester.getName()));
        msg(requester, "accepted-other", Text.ph("player", target.getName()));
        sound(target, "accepted");
        sound(requester, "accepted");
        // A green dust ring is drawn at the accepter's position, raised 0.1 blocks.
        Fx.dustRing(target.getLocation().add(0, 0.1, 0), Color.fromRGB(0x22c55e), 0.8, 18);

        // The destination location is read now, so the mover goes where the other player stood at
        // accept time, even if they move during the warmup. The callback checks who is online
        // because either player may leave before it runs.
        plugin.teleports().teleport(mover, destination.getLocation(), config().getInt("teleport-warmup", -1),
                success -> {
                    if (success) {
                        if (mover.isOnline()) {
                            msg(mover, "teleported-to", Text.ph("player", destination.getName()));
                        }
                        if (destination.isOnline()) {
                            msg(destination, "arrived-here", Text.ph("player", mover.getName()));
                        }
                    } else if (destination.isOnline()) {
                        msg(destination, "teleport-failed", Text.ph("player", mover.getName()));
                    }
                });
    }

    private void deny(Player target, String[] args) {
        final TpaRequest request = pick(target, args);
        if (request == null) {
            return;
        }
        requests.remove(request);

        msg(target, "denied", Text.ph("player", request.senderName()));
        sound(target, "denied");

        // The requester is told only if still online; the denial stands either way.
        final Player requester = Bukkit.getPlayer(request.sender());
        if (requester != null) {
            msg(requester, "denied-other", Text.ph("player", target.getName()));
            sound(requester, "denied");
        }
    }

    /**
     * With no name the newest incoming request is picked, since incoming sorts newest first. With
     * a name, sender names are matched case-insensitively.
     */
    private TpaRequest pick(Player target, String[] args) {
        final List<TpaRequest> incoming = incoming(target.getUniqueId());
        if (incoming.isEmpty()) {
            msg(target, "no-requests");
            sound(target, "error");
            return null;
        }
        if (args.length == 0) {
            return incoming.get(0);
        }
        for (TpaRequest request : incoming) {
            if (request.senderName().equalsIgnoreCase(args[0])) {
                return request;
            }
        }
        msg(target, "no-request-from", Text.ph("player", args[0]));
        sound(target, "error");
        return null;
    }

    private void cancel(Player sender, String[] args) {
        // outgoing builds a new list, so removeIf below filters that list and leaves the shared
        // request list untouched.
        final List<TpaRequest> outgoing = outgoing(sender.getUniqueId());
        if (args.length > 0) {
            // With a name given, only the request to that target is kept.
            outgoing.removeIf(r -> !r.targetName().equalsIgnoreCase(args[0]));
        }
        if (outgoing.isEmpty()) {
            msg(sender, args.length > 0 ? "no-request-to" : "no-outgoing", Text.ph("player", args.length > 0 ? args[0] : ""));
            sound(sender, "error");
            return;
        }
        for (TpaRequest request : outgoing) {
            requests.remove(request);
            final Player target = Bukkit.getPlayer(request.target());
            if (target != null) {
                msg(target, "cancelled-other", Text.ph("player", sender.getName()));
            }
        }
        // The count is how many requests were cancelled. With a name it is at most 1, because send
        // allows only one request per pair.
        msg(sender, "cancelled", Text.ph("count", outgoing.size()));
        sound(sender, "denied");
    }

    private void toggle(Player player) {
        final var user = plugin.users().get(player);
        // The stored flag is inverted, so a missing flag (false) becomes true, which means
        // disabled.
        final boolean disabled = !user.flag(TOGGLE_FLAG, false);
        user.setFlag(TOGGLE_FLAG, disabled);

        if (disabled) {
            int removed = 0;
            // Turning requests off removes every pending request to this player and tells each
            // online requester it was denied. Turning them back on restores nothing.
            for (Iterator<TpaRequest> it = requests.iterator(); it.hasNext(); ) {
                final TpaRequest request = it.next();
                if (request.target().equals(player.getUniqueId())) {
                    it.remove();
                    removed++;
                    final Player requester = Bukkit.getPlayer(request.sender());
                    if (requester != null) {
                        msg(requester, "denied-other", Text.ph("player", player.getName()));
                    }
                }
            }
            msg(player, "toggled-off", Text.ph("count", removed));
            sound(player, "toggle-off");
        } else {
            msg(player, "toggled-on");
            sound(player, "toggle-on");
        }
    }

    private void expire() {
        final long now = System.currentTimeMillis();
        // Removal goes through the iterator, so the list can shrink during the walk without a
        // concurrent-modification error.
        for (Iterator<TpaRequest> it = requests.iterator(); it.hasNext(); ) {
            final TpaRequest request = it.next();
            if (!request.expired(now)) {
                continue;
            }
            it.remove();

            // Each party is told only if online.
            final Player sender = Bukkit.getPlayer(request.sender());
            final Player target = Bukkit.getPlayer(request.target());
            if (sender != null) {
                msg(sender, "expired-sender", Text.ph("player", request.targetName()));
                sound(sender, "expired");
            }
            if (target != null) {
                msg(target, "expired-target", Text.ph("player", request.senderName()));
            }
        }
    }

    // endregion

    // region Back

    private void back(Player player) {
        final Location back = plugin.users().get(player).backLocation();
        // A missing back location, or one whose world is not loaded, counts as having nowhere to
        // return to.
        if (back == null || !back.isWorldLoaded()) {
            msg(player, "no-back");
            sound(player, "error");
            return;
        }

        // Location equality compares world, coordinates, yaw and pitch, so any back location that
        // differs at all from the death spot counts as an ordinary return.
        final boolean death = back.equals(deathLocations.get(player.getUniqueId()));
        // A death return needs both back.allow-death (default true) and the core.back.death
        // permission.
        if (death && (!config().getBoolean("back.allow-death", true) || !player.hasPermission("core.back.death"))) {
            msg(player, "back-death-denied");
            sound(player, "error");
            return;
        }

        // This is a separate list, back.blocked-worlds, and it is checked against the destination
        // world, not the world the player is in.
        if (config().getStringList("back.blocked-worlds").stream()
                .anyMatch(back.getWorld().getName()::equalsIgnoreCase)
                && !player.hasPermission("core.back.bypass-worlds")) {
            msg(player, "back-world-blocked", Text.ph("world", back.getWorld().getName()));
            sound(player, "error");
            return;
        }

        final long cooldown = backCooldowns.remaining(player.getUniqueId());
        if (cooldown > 0 && !player.hasPermission("core.back.bypass-cooldown")) {
            msg(player, "cooldown", Text.ph("seconds", cooldown));
            sound(player, "error");
            return;
        }

        msg(player, death ? "back-teleporting-death" : "back-teleporting");
        // The teleport is given a clone, so changes made to it during the teleport do not reach
        // the stored back location.
        plugin.teleports().teleport(player, back.clone(), config().getInt("back.warmup", -1), success -> {
            if (success && player.isOnline()) {
                if (death) {
                    // The death entry is removed only after a successful teleport, so a failed or
                    // interrupted warmup keeps the death return available.
                    deathLocations.remove(player.getUniqueId());
                }
                // The cooldown defaults to 0 seconds and is applied only on success.
                backCooldowns.set(player.getUniqueId(), config().getInt("back.cooldown-seconds", 0));
                msg(player, "back-done");
                sound(player, "back");
            }
        });
    }

    // endregion

    // region Listener

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        final Player player = event.getEntity();
        // The death spot is recorded on every death, even when /back is not registered.
        deathLocations.put(player.getUniqueId(), player.getLocation());

        // The hint is shown only when the player could really make a death return: hint enabled,
        // both permissions held and death returns allowed.
        if (config().getBoolean("back.death-hint", true)
                && player.hasPermission("core.back")
                && player.hasPermission("core.back.death")
                && config().getBoolean("back.allow-death", true)) {
            // Send the hint two seconds later.
            later(() -> {
                // The hint comes 40 ticks later, and the player may have left by then.
                if (player.isOnline()) {
                    msg(player, "back-death-hint");
                }
            }, 40L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        // Dropping the death spot on quit means a player who rejoins cannot make a death return to
        // an earlier death.
        deathLocations.remove(uuid);

        // Every request involving the player who left is removed, whichever side they are on, and
        // the other party is told if online.
        for (Iterator<TpaRequest> it = requests.iterator(); it.hasNext(); ) {
            final TpaRequest request = it.next();
            if (request.sender().equals(uuid)) {
                it.remove();
                final Player target = Bukkit.getPlayer(request.target());
                if (target != null) {
                    msg(target, "request-quit", Text.ph("player", request.senderName()));
                }
            } else if (request.target().equals(uuid)) {
                it.remove();
                final Player sender = Bukkit.getPlayer(request.sender());
                if (sender != null) {
                    msg(sender, "request-quit", Text.ph("player", request.targetName()));
                }
            }
        }
    }

    // endregion

    // region Helpers

    private TpaRequest find(UUID sender, UUID target) {
        // Linear scan that returns the first request matching both sender and target.
        for (TpaRequest request : requests) {
            if (request.sender().equals(sender) && request.target().equals(target)) {
                return request;
            }
        }
        return null;
    }

    private List<TpaRequest> incoming(UUID target) {
        final List<TpaRequest> list = new ArrayList<>();
        for (TpaRequest request : requests) {
            if (request.target().equals(target)) {
                list.add(request);
            }
        }
        // Newest first, so index 0 in pick is the most recent request.
        list.sort(Comparator.comparingLong(TpaRequest::created).reversed());
        return list;
    }

    private List<TpaRequest> outgoing(UUID sender) {
        final List<TpaRequest> list = new ArrayList<>();
        for (TpaRequest request : requests) {
            if (request.sender().equals(sender)) {
                list.add(request);
            }
        }
        // Kept in insertion order; callers get a new list they may change.
        return list;
    }

    private List<String> incomingNames(Player player) {
        return incoming(player.getUniqueId()).stream().map(TpaRequest::senderName).toList();
    }

    private List<String> outgoingNames(Player player) {
        return outgoing(player.getUniqueId()).stream().map(TpaRequest::targetName).toList();
    }

    private static List<String> others(Player self) {
        final List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Leaves out the caller and players hidden from them, matching the visibility check in
            // send.
            if (!player.equals(self) && self.canSee(player)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    private boolean inDuel(Player player) {
        // If the duels module is missing or disabled, no player counts as being in a duel.
        final DuelsModule duels = plugin.modules().get(DuelsModule.class);
        return duels != null && duels.isEnabled() && duels.inDuelOrSpectating(player);
    }

    private boolean isBlockedWorld(Player player) {
        final String world = player.getWorld().getName();
        // World names are compared case-insensitively with blocked-worlds; both send and accept
        // use this check.
        return config().getStringList("blocked-worlds").stream().anyMatch(world::equalsIgnoreCase);
    }

    private void sound(Player player, String key) {
        // A sound key with no config section just plays nothing, and volume and pitch default to
        // 1.0.
        final ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        if (section == null) {
            return;
        }
        Fx.sound(player, section.getString("sound"), (float) section.getDouble("volume", 1.0),
                (float) section.getDouble("pitch", 1.0));
    }

}
