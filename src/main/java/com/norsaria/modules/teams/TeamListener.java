/*
 * Routes team and ally chat, blocks damage and harmful potions between protected players, scores
 * PvP kills for teams, and announces members joining and leaving. onChat picks a mode from the
 * player's sticky mode in module.chatModes or a message prefix, cancels the public message, and
 * hands it to teamChat or allyChat, which also copy the line to spying admins and the console. The
 * damage, splash and cloud handlers resolve the responsible player and all ask blocked(), which
 * lets duels override team and alliance rules. killCooldowns and ffNotice are owned here, while
 * chat modes, spies and invites are read from the module.
 */
package com.norsaria.modules.teams;

import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.modules.moderation.ModerationModule;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectTypeCategory;

/**
 * Chat routing, friendly-fire protection, combat scoring, and name/membership
 * tracking.
 */
final class TeamListener implements Listener {

    private final TeamsModule module;
    /** "attacker:victim" → last counted kill (rate limiting). */
    private final Map<String, Long> killCooldowns = new HashMap<>();
    /** Last time each player was warned about blocked friendly fire. */
    private final Map<UUID, Long> ffNotice = new HashMap<>();

    TeamListener(TeamsModule module) {
        this.module = module;
    }

    // ------------------------------------------------------------- chat

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Players without a team are never rerouted, so their chat, prefixes included, stays
        // public.
        Player player = event.getPlayer();
        Team team = module.team(player.getUniqueId());
        if (team == null) {
            return;
        }
        // Prefixes are matched on the plain text, so formatting in the message cannot hide or fake
        // a prefix.
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        String teamPrefix = module.config().getString("chat.team-prefix", "!");
        String allyPrefix = module.config().getString("chat.ally-prefix", "!!");
        TeamsModule.ChatMode mode =
                module.chatModes.getOrDefault(player.getUniqueId(), TeamsModule.ChatMode.PUBLIC);
        String text;
        // The ally prefix is tested first because the default "!!" also starts with the team
        // prefix "!"; the other order would send "!!hi" to team chat as "!hi". The length check
        // means a message that is only the prefix is not consumed by this branch.
        if (!allyPrefix.isEmpty() && plain.startsWith(allyPrefix) && plain.length() > allyPrefix.length()) {
            mode = TeamsModule.ChatMode.ALLY;
            text = plain.substring(allyPrefix.length());
        } else if (!teamPrefix.isEmpty() && plain.startsWith(teamPrefix) && plain.length() > teamPrefix.length()) {
            text = plain.substring(teamPrefix.length());
            // In public mode the team prefix turns this one message into team chat; in sticky team
            // or ally mode it escapes to public chat with the prefix stripped.
            if (mode == TeamsModule.ChatMode.PUBLIC) {
                mode = TeamsModule.ChatMode.TEAM;
            } else {
                // Already in team/ally chat — the prefix sends this one message publicly.
                event.message(Component.text(text.trim()));
                return;
            }
        } else {
            text = plain;
        }
        // No prefix and public mode: the event is left untouched.
        if (mode == TeamsModule.ChatMode.PUBLIC) {
            return;
        }
        // The event message was never rewritten, so a player without permission sends the original
        // text, prefix and all.
        if (!player.hasPermission("core.team.chat")) {
            return; // not permitted → message goes out publicly as normal
        }
        String message = text.trim();
        // A prefix followed only by spaces, such as "!   ", leaves the message public and
        // unchanged.
        if (message.isEmpty()) {
            return;
        }
        // Cancelling before redelivery stops the public broadcast; anything teamChat or allyChat
        // then refuses, such as a muted sender, is dropped and not sent publicly.
        event.setCancelled(true);
        if (mode == TeamsModule.ChatMode.ALLY) {
            allyChat(player, team, message);
        } else {
            teamChat(player, team, message);
        }
    }

    /** Broadcast a message to every online member of the sender's roster. */
    void teamChat(Player sender, Team team, String message) {
        // The member entry supplies the role for the format; without it, or when blockIfMuted
        // reports the sender muted, nothing is sent.
        Team.Member member = team.member(sender.getUniqueId());
        if (member == null || muted(sender)) {
            return;
        }
        Component line =
                format("chat.team-format", sender, team, member, message);
        for (Player p : team.online()) {
            p.sendMessage(line);
        }
        // Null allies means only members of this team are excluded from the spy copy.
        spy(line, team, null);
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /** Ally chat: the sender's roster plus every ally roster. */
    void allyChat(Player sender, Team team, String message) {
        Team.Member member = team.member(sender.getUniqueId());
        if (member == null || muted(sender)) {
            return;
        }
        if (team.allies().isEmpty()) {
            // The error is scheduled onto the main server thread with runTask, because this can be
            // reached from the asynchronous chat event.
            Bukkit.getScheduler().runTask(module.plugin(), () -> module.error(sender, "no-allies"));
            return;
        }
        Component line =
                format("chat.ally-format", sender, team, member, message);
        for (Player p : team.online()) {
            p.sendMessage(line);
        }
        for (String allyId : team.allies()) {
            // Ally ids whose team no longer resolves are skipped without an error.
            Team ally = module.teamById(allyId);
            if (ally != null) {
                for (Player p : ally.online()) {
                    p.sendMessage(line);
                }
            }
        }
        // Passing the ally set lets spy() also skip admins who belong to an ally team and already
        // received the line.
        spy(line, team, team.allies());
        Bukkit.getConsoleSender().sendMessage(line);
    }

    private boolean muted(Player player) {
        // Mute checks only apply while the moderation module is active; otherwise nobody counts as
        // muted here.
        if (!module.plugin().modules().isActive("moderation")) {
            return false;
        }
        ModerationModule moderation = module.plugin().modules().get(ModerationModule.class);
        return moderation != null && moderation.blockIfMuted(player);
    }

    private Component format(String path, Player sender, Team team,
                             Team.Member member, String message) {
        // The template is read on each message, so config changes take effect without rebuilding
        // anything.
        String template = module.config().getString(path,
                "<dark_gray>[<team>]</dark_gray> <name><gray>: <white><message>");
        boolean canColor = sender.hasPermission("core.chat.color");
        // Senders with core.chat.color get their text parsed by COLOR_ONLY; for others it is
        // inserted as literal text, so tags they type appear as written.
        Component messageComponent =
                canColor ? TeamsModule.COLOR_ONLY.deserialize(message)
                        : Component.text(message);
        return Text.parse(template,
                Text.ph("team", team.name()),
                Text.phParsed("tag", module.tagOnly(team)),
                Text.phParsed("role", module.rolePrefix(member.role())),
                Text.ph("name", Placeholders.styledName(sender)),
                Text.ph("player", sender.getName()),
                Text.ph("message", messageComponent));
    }

    /** Forward a chat line to spying admins who weren't part of the conversation. */
    private void spy(Component line, Team team, Set<String> allies) {
        // Nothing is built when no admin has spying enabled.
        if (module.spies.isEmpty()) {
            return;
        }
        Component spyLine =
                Text.parse(module.config().getString("chat.spy-prefix",
                        "<dark_gray>[Spy]</dark_gray> ")).append(line);
        for (UUID uuid : module.spies) {
            Player spy = Bukkit.getPlayer(uuid);
            // Spies who are offline or members of the sending team are skipped, since they already
            // saw the line.
            if (spy == null || team.isMember(uuid)) {
                continue;
            }
            Team spyTeam = module.team(uuid);
            if (allies != null && spyTeam != null && allies.contains(spyTeam.id())) {
                continue;
            }
            // Permission is checked at delivery, so a spy who loses core.team.admin stays in the
            // set but receives nothing.
            if (spy.hasPermission("core.team.admin")) {
                spy.sendMessage(spyLine);
            }
        }
    }

    // ---------------------------------------------------- friendly fire

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only player victims are protected; mobs and other entities always take damage.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = attacker(event.getDamager());
        // Self-damage, such as a player's own arrow or TNT, is never blocked.
        if (attacker == null || attacker == victim) {
            return;
        }
        if (blocked(attacker, victim)) {
            event.setCancelled(true);
            // The attacker is warned through notice(), which throttles repeated warnings.
            notice(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        // Potions with no player thrower, such as dispenser-thrown ones, are ignored.
        if (!(event.getPotion().getShooter() instanceof Player thrower)) {
            return;
        }
        // One harmful effect makes the whole potion subject to blocking, so its beneficial effects
        // are also withheld from protected players.
        boolean harmful = false;
        for (PotionEffect effect : event.getPotion().getEffects()) {
            if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                harmful = true;
                break;
            }
        }
        if (!harmful) {
            return; // beneficial potions are never blocked
        }
        for (LivingEntity entity : event.getAffectedEntities()) {
            if (entity instanceof Player victim && victim != thrower && blocked(thrower, victim)) {
                // Intensity 0 removes the effect for that player alone; other players in the
                // splash are still hit normally.
                event.setIntensity(victim, 0.0);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCloud(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        if (!(cloud.getSource() instanceof Player thrower)) {
            return;
        }
        // The custom effects are copied into a new list so adding the base potion's effects does
        // not change the cloud's own list.
        List<PotionEffect> effects = new ArrayList<>(cloud.getCustomEffects());
        if (cloud.getBasePotionType() != null) {
            effects.addAll(cloud.getBasePotionType().getPotionEffects());
        }
        boolean harmful = effects.stream()
                .anyMatch(e -> e.getType().getCategory() == PotionEffectTypeCategory.HARMFUL);
        if (!harmful) {
            return;
        }
        // Removing protected players from the affected list spares them for this application; the
        // cloud stays and is checked again on its next application.
        event.getAffectedEntities().removeIf(entity ->
                entity instanceof Player victim && victim != thrower && blocked(thrower, victim));
    }

    /** @return true when {@code attacker} must not damage {@code victim}. */
    private boolean blocked(Player attacker, Player victim) {
        // Duel checks come first, so teammates or allies in a duel can damage each other.
        if (inDuel(attacker) || inDuel(victim)) {
            return false; // duel opponents fight unconditionally
        }
        if (TeamsModule.sameTeam(attacker.getUniqueId(), victim.getUniqueId())) {
            // With defaults, teammates cannot hurt each other (members false, so blocked) while
            // allies can (allies true, so not blocked).
            return !module.config().getBoolean("friendly-fire.members", false);
        }
        if (TeamsModule.allied(attacker.getUniqueId(), victim.getUniqueId())) {
            return !module.config().getBoolean("friendly-fire.allies", true);
        }
        return false;
    }

    private void notice(Player attacker, Player victim) {
        long now = System.currentTimeMillis();
        Long last = ffNotice.get(attacker.getUniqueId());
        // One warning per attacker per 1500 ms: hits at 0, 1000 and 1600 ms warn at 0 and 1600
        // only.
        if (last != null && now - last < 1500L) {
            return;
        }
        ffNotice.put(attacker.getUniqueId(), now);
        // The message key follows sameTeam; any other blocked pair is reported as an ally.
        String key = TeamsModule.sameTeam(attacker.getUniqueId(), victim.getUniqueId())
                ? "friendly-fire-team" : "friendly-fire-ally";
        Text.actionBar(attacker, module.raw(key), Text.ph("player", victim.getName()));
        module.sound(attacker, "friendly-fire");
    }

    /**
     * Maps a damager to the player responsible for it: direct hits, projectiles, primed TNT,
     * effect clouds and lightning; any other damager gives null, so its damage is never blocked.
     */
    private static Player attacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        if (damager instanceof TNTPrimed tnt
                && tnt.getSource() instanceof Player source) {
            return source;
        }
        if (damager instanceof AreaEffectCloud cloud
                && cloud.getSource() instanceof Player source) {
            return source;
        }
        if (damager instanceof LightningStrike strike
                && strike.getCausingEntity() instanceof Player source) {
            return source;
        }
        return null;
    }

    private boolean inDuel(Player player) {
        // Duel status is only consulted while the duels module is active.
        if (!module.plugin().modules().isActive("duels")) {
            return false;
        }
        DuelsModule duels = module.plugin().modules().get(DuelsModule.class);
        return duels != null && duels.inDuel(player);
    }

    // -------------------------------------------------- combat scoring

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        // Runs at MONITOR priority, after other plugins have settled the death, and only scores
        // deaths that were not cancelled.
        Player victim = event.getPlayer();
        Player killer = victim.getKiller();
        // Deaths with no killing player and suicides score nothing.
        if (killer == null || killer == victim) {
            return;
        }
        Team team = module.team(killer.getUniqueId());
        if (team == null) {
            return;
        }
        // Teammate/ally kills are not counted.
        if (TeamsModule.sameTeam(killer.getUniqueId(), victim.getUniqueId())
                || TeamsModule.allied(killer.getUniqueId(), victim.getUniqueId())) {
            return;
        }
        // Kills inside a duel are skipped unless xp.count-duel-kills is true.
        if (!module.config().getBoolean("xp.count-duel-kills", false)
                && (inDuel(killer) || inDuel(victim))) {
            return;
        }
        // Seconds are converted to milliseconds: the default 300 becomes 300000 ms.
        long cooldown = module.config().getLong("xp.kill-cooldown-seconds", 300L) * 1000L;
        // The key is ordered, so A killing B and B killing A have separate cooldowns.
        String pairKey = killer.getUniqueId() + ":" + victim.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = killCooldowns.get(pairKey);
        if (last != null && now - last < cooldown) {
            return;
        }
        killCooldowns.put(pairKey, now);
        // Pruning only runs past 5000 entries and only drops expired ones, so the map can stay
        // above 5000 while many cooldowns are live.
        if (killCooldowns.size() > 5000) {
            killCooldowns.values().removeIf(t -> now - t > cooldown);
        }
        // The kill counts even when xp.per-kill is 0 or negative; only the XP award and action bar
        // depend on it.
        team.addKill();
        long xp = module.config().getLong("xp.per-kill", 10L);
        if (xp > 0) {
            Text.actionBar(killer, module.raw("kill-xp"),
                    Text.ph("xp", xp), Text.ph("team", team.name()));
            module.addXp(team, xp);
        }
    }

    // ----------------------------------------------------- membership

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Stored names are refreshed on every join, so renamed players show their current name.
        module.updateName(player.getUniqueId(), player.getName());
        Team team = module.team(player.getUniqueId());
        if (team != null && module.config().getBoolean("notify.member-join", true)) {
            module.teamMessage(team, "member-online", "member-online",
                    player.getUniqueId(), Text.ph("player", player.getName()));
        }
        // Pending invites are announced only to players who are not already in a team.
        Map<String, Long> pending = module.invites.get(player.getUniqueId());
        if (team == null && pending != null && !pending.isEmpty()) {
            module.msg(player, "pending-invites", Text.ph("count", pending.size()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // ffNotice entries are dropped on quit; kill cooldowns are kept, so rejoining does not
        // reset them.
        ffNotice.remove(player.getUniqueId());
        Team team = module.team(player.getUniqueId());
        if (team != null && module.config().getBoolean("notify.member-quit", true)) {
            module.teamMessage(team, "member-offline", null, player.getUniqueId(),
                    Text.ph("player", player.getName()));
        }
    }
}
