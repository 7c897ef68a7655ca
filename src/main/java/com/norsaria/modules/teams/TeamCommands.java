/*
 * Routes every /team command to its own handler and checks each one, using the module's shared
 * invite, ally-request, chat-mode and spy state, and also supplies tab completion. execute handles
 * "admin" before the player check, lets the console use only info, list and admin, and sends every
 * other subcommand to a player-only handler. Handlers first call requireTeam or requireAction,
 * which send their own error and return null so the caller just returns. Risky actions (disband,
 * leave, transfer) go through confirmed(), which keeps per-player state in confirms, so the same
 * command has to be sent twice. Invites and ally requests are stored as expiry timestamps in
 * milliseconds inside nested maps that the module owns.
 */
package com.norsaria.modules.teams;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The /team command tree: every subcommand is one readable method here. */
final class TeamCommands {
    /**
     * First-argument tab completions; execute also accepts aliases that are not listed here
     * (accept, show, c, ac, deposit, withdraw, allies), and complete() appends "admin" only for
     * holders of core.team.admin.
     */
    private static final List<String> SUBS = List.of("help", "create", "disband", "invite", "uninvite",
            "join", "leave", "kick", "promote", "demote", "transfer", "rename", "retag",
            "info", "list", "top", "chat", "allychat", "home", "sethome", "delhome", "bank", "ally",
            "invites");
    /**
     * Second-argument completions after "admin"; every entry except spy and reload also needs a
     * team name as the third argument.
     */
    private static final List<String> ADMIN_SUBS = List.of("disband", "setlevel", "addxp", "setbank",
            "rename", "spy", "reload");

    private final TeamsModule module;
    private final NorsaRia plugin;
    /** A pending confirmation: this action, on this target, until this instant. */
    private record Pending(String action, String argument, long expires) { }
    /**
     * At most one armed confirmation per player: arming a new action replaces the old one, and a
     * successful confirm removes the entry.
     */
    private final Map<UUID, Pending> confirms = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of each player's last paid and validated create, read by the
     * cooldown check in create().
     */
    private final Map<UUID, Long> createCooldown = new HashMap<>();

    TeamCommands(TeamsModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    /**
     * Registers /team with the aliases clan and t under permission core.team, and wires execute
     * and complete to it.
     */
    void register() {
        module.newCommand("team").aliases("clan", "t").permission("core.team")
                .description("Create and manage your team")
                .executor(this::execute).completer(this::complete).register();
    }

    private void execute(CommandSender sender, String label, String[] args) {
        // Admin is checked before the Player check so the console can run admin subcommands; the
        // rest of args is shifted down so admin() sees its own subcommand at index 0.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            admin(sender, label, Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        if (!(sender instanceof Player player)) {
            // Console senders get only the text versions of info and list, because every other
            // subcommand needs a Player.
            if (args.length > 0 && (args[0].equalsIgnoreCase("info")
                    || args[0].equalsIgnoreCase("list"))) {
                consoleInfo(sender, args);
                return;
            }
            Text.send(sender, plugin.getConfig().getString("messages.players-only"));
            return;
        }
        // A bare /team opens the team's info menu for members and shows help for players with no
        // team.
        if (args.length == 0) {
            Team team = module.team(player.getUniqueId());
            if (team != null) {
                module.menus().info(player, team, null);
            } else {
                help(player, label);
            }
            return;
        }
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // Lower-casing with Locale.ROOT keeps matching independent of the server locale, so for
        // example "INFO" still becomes "info" under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(player, label, rest);
            case "disband" -> disband(player, label, rest);
            case "invite" -> invite(player, label, rest);
            case "uninvite" -> uninvite(player, label, rest);
            case "join", "accept" -> join(player, label, rest);
            case "invites" -> invites(player);
            case "leave" -> leave(player, label, rest);
            case "kick" -> kick(player, label, rest);
            case "promote" -> promote(player, label, rest, true);
            case "demote" -> promote(player, label, rest, false);
            case "transfer" -> transfer(player, label, rest);
            case "rename" -> rename(player, label, rest);
            case "retag" -> retag(player, label, rest);
            case "info", "show" -> info(player, rest);
            case "list" -> module.menus().list(player, "level");
            // /team top takes an optional sort key and falls back to "level", the same sort that
            // /team list uses.
            case "top" -> module.menus().list(player, rest.length > 0
                    ? rest[0].toLowerCase(Locale.ROOT) : "level");
            case "chat", "c" -> chat(player, rest, TeamsModule.ChatMode.TEAM);
            case "allychat", "ac" -> chat(player, rest, TeamsModule.ChatMode.ALLY);
            case "home" -> home(player);
            case "sethome" -> setHome(player);
            case "delhome" -> delHome(player);
            case "bank" -> bank(player, label, rest);
            case "deposit" -> bankDeposit(player, label, rest);
            case "withdraw" -> bankWithdraw(player, label, rest);
            case "ally", "allies" -> ally(player, label, rest);
            // Any unknown subcommand shows help instead of an error.
            default -> help(player, label);
        }
    }

    private void help(CommandSender sender, String label) {
        for (String line : module.config().getStringList("messages.help")) {
            // The <label> token is replaced with the alias that was actually typed, so help lines
            // show /clan or /t when those were used.
            Text.sendPlain(sender, line.replace("<label>", label));
        }
        // Admin help lines are appended only for holders of core.team.admin.
        if (sender.hasPermission("core.team.admin")) {
            for (String line : module.config().getStringList("messages.help-admin")) {
                Text.sendPlain(sender, line.replace("<label>", label));
            }
        }
        if (sender instanceof Player player) module.sound(player, "click");
    }

    // ---- Shared guards ----

    private Team requireTeam(Player player) {
        // Sends not-in-team and returns null when the player has no team; callers return on null
        // without sending another message.
        Team team = module.team(player.getUniqueId());
        if (team == null) module.error(player, "not-in-team");
        return team;
    }

    /** Requires a team and a role permission for the action; sends the error otherwise. */
    private Team requireAction(Player player, String action) {
        Team team = requireTeam(player);
        if (team == null) return null;
        // The role check is done per action string through module.can, and the same string is
        // passed to the error message as the "action" placeholder.
        if (!module.can(team, player.getUniqueId(), action)) {
            module.error(player, "no-team-permission", Text.ph("action", action));
            return null;
        }
        return team;
    }

    /**
     * Runs the two-step confirmation for risky actions: the first call warns and arms
     * the action, the repeat (before it expires) lets it through.
     */
    private boolean confirmed(Player player, String action, String argument,
                              String[] args, String label, String command) {
        // Flow for /team disband: the first call has no "confirm", so it arms Pending("disband",
        // teamName, now+15000) and returns false. The button sends "/team disband confirm", which
        // matches the pending entry and returns true.
        Pending pending = confirms.get(player.getUniqueId());
        // Only the last argument is checked for "confirm", so "transfer Bob confirm" works while
        // Bob stays in args[0].
        boolean typed = args.length > 0 && args[args.length - 1].equalsIgnoreCase("confirm");
        // The action must match exactly, but the argument is compared without case; any mismatch
        // or expired entry falls through and re-arms with a fresh warning.
        if (typed && pending != null && pending.action().equals(action)
                && pending.argument().equalsIgnoreCase(argument)
                && pending.expires() > System.currentTimeMillis()) {
            confirms.remove(player.getUniqueId());
            return true;
        }
        // seconds * 1000L is computed as a long, which avoids int overflow for large configured
        // values.
        int seconds = module.config().getInt("confirm-seconds", 15);
        confirms.put(player.getUniqueId(), new Pending(action, argument,
                System.currentTimeMillis() + seconds * 1000L));
        module.msg(player, "confirm-" + action, Text.ph("seconds", seconds),
                Text.ph("argument", argument));
        // The clickable button repeats the command that was typed plus "confirm", e.g. "/t
        // transfer Bob confirm".
        Text.sendPlain(player, module.rawReplace("confirm-button",
                "%command%", "/" + label + " " + command + " confirm"));
        module.sound(player, "confirm");
        return false;
    }

    // ---- Creation & deletion ----

    private void create(Player player, String label, String[] args) {
        if (!player.hasPermission("core.team.create")) {
            module.error(player, "no-create-permission");
            return;
        }
        // Needs a name plus at least one tag word; every word after the name becomes the tag.
        if (args.length < 2) {
            module.error(player, "usage-create", Text.ph("label", label));
            return;
        }
        if (module.team(player.getUniqueId()) != null) {
            module.error(player, "already-in-team");
            return;
        }
        // The cooldown is configured in seconds (default 60) and converted to milliseconds so it
        // can be compared with currentTimeMillis.
        long cooldown = module.config().getLong("create.cooldown-seconds", 60) * 1000L;
        Long last = createCooldown.get(player.getUniqueId());
        // Holders of core.team.admin skip the cooldown.
        if (last != null && System.currentTimeMillis() - last < cooldown
                && !player.hasPermission("core.team.admin")) {
            module.error(player, "create-cooldown", Text.ph("time", Format.time(
                    (cooldown - (System.currentTimeMillis() - last)) / 1000 + 1)));
            return;
        }
        String name = args[0];
        String nameError = module.checkName(name, null);
        if (nameError != null) {
            nameError(player, nameError, name);
            return;
        }
        // The tag keeps its spaces: "create Wolves The Pack" gives name "Wolves" and tag "The
        // Pack".
        String tagInput = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // A null result from checkTag stops creation before any money is taken.
        if (module.checkTag(player, tagInput, null) == null) return;

        double cost = module.config().getDouble("create.cost", 0);
        // The money is taken only after the name and tag checks pass; when cost is 0 the &&
        // short-circuits, so withdraw is never called.
        if (cost > 0 && !plugin.economy().withdraw(player.getUniqueId(), cost)) {
            module.error(player, "not-enough-money", Text.ph("cost", plugin.economy().format(cost)));
            return;
        }
        // The cooldown starts only once payment has succeeded, so rejected attempts do not lock
        // the player out.
        createCooldown.put(player.getUniqueId(), System.currentTimeMillis());
        Team team = module.create(player, name, tagInput);
        // One resolver carries team, cost and player placeholders into the message, the title and
        // the broadcast.
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("cost", plugin.economy().format(cost)),
                Text.ph("player", player.getName()));
        // Uses a different message key when money was actually charged.
        module.msg(player, cost > 0 ? "created-paid" : "created", ph);
        Text.title(player, module.raw("created-title"), module.raw("created-subtitle"),
                10, 50, 15, ph);
        module.sound(player, "create");
        // The particle burst is raised one block so it shows around the player's body instead of
        // at their feet.
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.TOTEM_OF_UNDYING, 40, 0.45);
        if (module.config().getBoolean("broadcast.create", true)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The creator is left out of the broadcast because they already got their own
                // "created" message.
                if (online != player) module.msg(online, "created-broadcast", ph);
            }
        }
    }

    private void nameError(Player player, String key, String name) {
        // Fills every name error with the rejected name and the configured length bounds (defaults
        // 3 and 16).
        module.error(player, key, Text.ph("name", name),
                Text.ph("min", module.config().getInt("name.min-length", 3)),
                Text.ph("max", module.config().getInt("name.max-length", 16)));
    }

    private void disband(Player player, String label, String[] args) {
        Team team = requireTeam(player);
        if (team == null) return;
        // Looks up the member entry without a null check, relying on requireTeam having just found
        // this player's team.
        if (team.member(player.getUniqueId()).role() != TeamRole.OWNER) {
            module.error(player, "owner-only");
            return;
        }
        // The team name is the confirmation argument and "disband" the command, so the button
        // reads "/<label> disband confirm".
        if (!confirmed(player, "disband", team.name(), args, label, "disband")) return;
        doDisband(team, player.getName(), false);
    }

    /** Shared by the owner's disband and the admin one: refund, message, delete. */
    private void doDisband(Team team, String by, boolean admin) {
        // Placeholders are built before the team is deleted, so every message below can still show
        // its name.
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team), Text.ph("player", by));
        Team.Member owner = team.owner();
        double bank = team.bank();
        // The bank goes to the owner's account only when it is positive, an owner exists and the
        // refund setting (default true) is on.
        if (bank > 0 && owner != null
                && module.config().getBoolean("disband.refund-bank-to-owner", true)) {
            plugin.economy().deposit(owner.uuid(), bank);
        }
        // The admin flag only selects a different message key for members; the refund and deletion
        // steps are the same.
        module.teamMessage(team, admin ? "disbanded-admin" : "disbanded", "disband", null, ph);
        if (module.config().getBoolean("broadcast.disband", true)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Members are skipped because teamMessage has already told them.
                if (!team.isMember(online.getUniqueId())) {
                    module.msg(online, "disbanded-broadcast", ph);
                }
            }
        }
        // Deletion comes last because the broadcast above still reads membership through isMember.
        module.disband(team);
    }

    // ---- Membership ----

    private void invite(Player player, String label, String[] args) {
        Team team = requireAction(player, "invite");
        if (team == null) return;
        if (args.length < 1) {
            module.error(player, "usage-invite", Text.ph("label", label));
            return;
        }
        // Looks up an exact online name; no partial matching.
        Player target = Bukkit.getPlayerExact(args[0]);
        // Players the inviter cannot see get the same offline error, so vanished players are not
        // revealed.
        if (target == null || !player.canSee(target)) {
            module.error(player, "player-offline", Text.ph("player", args[0]));
            return;
        }
        if (target == player) {
            module.error(player, "invite-self");
            return;
        }
        if (team.isMember(target.getUniqueId())) {
            module.error(player, "already-member", Text.ph("player", target.getName()));
            return;
        }
        // Capacity is checked here and again in join, because the team may fill up while the
        // invite is pending.
        if (team.size() >= module.maxMembers(team)) {
            module.error(player, "team-full", Text.ph("max", module.maxMembers(team)));
            return;
        }
        // Invites are stored as target UUID to team id to expiry millis, so one player can hold
        // invites from several teams at once.
        Map<String, Long> invites = module.invites.computeIfAbsent(
                target.getUniqueId(), k -> new ConcurrentHashMap<>());
        Long existing = invites.get(team.id());
        // Only an unexpired invite blocks a new one; an expired entry is overwritten with a new
        // expiry below.
        if (existing != null && existing > System.currentTimeMillis()) {
            module.error(player, "already-invited", Text.ph("player", target.getName()));
            return;
        }
        int seconds = module.config().getInt("invites.expire-seconds", 120);
        // With the default 120 seconds, an invite sent at time T stays valid until T + 120000 ms.
        invites.put(team.id(), System.currentTimeMillis() + seconds * 1000L);

        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("player", target.getName()), Text.ph("inviter", player.getName()),
                Text.ph("seconds", seconds));
        module.teamMessage(team, "invited-team", "click", null, ph);
        module.msg(target, "invited", ph);
        // The join button targets the team by name, matching how join resolves its argument.
        Text.sendPlain(target, module.rawReplace("invite-buttons",
                "%command%", "/" + label + " join " + team.name()), ph);
        module.sound(target, "invite");
    }

    private void uninvite(Player player, String label, String[] args) {
        Team team = requireAction(player, "uninvite");
        if (team == null) return;
        if (args.length < 1) {
            module.error(player, "usage-uninvite", Text.ph("label", label));
            return;
        }
        // Find the invited player by name among this team's pending invites.
        for (Map.Entry<UUID, Map<String, Long>> entry : module.invites.entrySet()) {
            if (!entry.getValue().containsKey(team.id())) continue;
            Player target = Bukkit.getPlayer(entry.getKey());
            String name = target != null ? target.getName()
                    : Bukkit.getOfflinePlayer(entry.getKey()).getName();
            if (name != null && name.equalsIgnoreCase(args[0])) {
                // Only this team's entry is removed; the target's invites from other teams stay.
                entry.getValue().remove(team.id());
                module.msg(player, "uninvited", Text.ph("player", name));
                module.sound(player, "click");
                if (target != null) {
                    module.msg(target, "invite-revoked", module.teamPlaceholders(team));
                }
                return;
            }
        }
        module.error(player, "not-invited", Text.ph("player", args[0]));
    }

    private void join(Player player, String label, String[] args) {
        if (module.team(player.getUniqueId()) != null) {
            module.error(player, "already-in-team");
            return;
        }
        // Falls back to an empty map so the expiry lookup below needs no null check.
        Map<String, Long> invites = module.invites.getOrDefault(player.getUniqueId(), Map.of());
        Team team;
        // With no argument, exactly one valid invite is joined automatically; none gives
        // no-invites and several give usage-join.
        if (args.length < 1) {
            List<Team> pending = pendingInvites(player);
            if (pending.size() != 1) {
                module.error(player, pending.isEmpty() ? "no-invites" : "usage-join",
                        Text.ph("label", label));
                return;
            }
            team = pending.get(0);
        } else {
            team = module.teamByName(args[0]);
        }
        if (team == null) {
            // "?" fills the name placeholder on the path where no name was typed.
            module.error(player, "team-not-found", Text.ph("name", args.length > 0 ? args[0] : "?"));
            return;
        }
        Long expiry = invites.get(team.id());
        // A missing or expired invite blocks the join unless the player holds core.team.admin, and
        // admins can join any team without an invite.
        if ((expiry == null || expiry < System.currentTimeMillis())
                && !player.hasPermission("core.team.admin")) {
            module.error(player, "not-invited-to", module.teamPlaceholders(team));
            return;
        }
        // Capacity is checked again at join time, since members may have joined after the invite
        // was sent.
        if (team.size() >= module.maxMembers(team)) {
            module.error(player, "team-full", Text.ph("max", module.maxMembers(team)));
            return;
        }
        module.addMember(team, player.getUniqueId(), player.getName());
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("player", player.getName()));
        module.msg(player, "joined", ph);
        module.teamMessage(team, "member-joined", "join", player.getUniqueId(), ph);
        module.sound(player, "join");
        // The dust ring sits just above the floor at the joiner's position.
        Fx.dustRing(player.getLocation().add(0, 0.1, 0), Color.fromRGB(0xA855F7), 0.9, 24);
    }

    /** Unexpired invites that still point at a team that exists. */
    private List<Team> pendingInvites(Player player) {
        List<Team> list = new ArrayList<>();
        Map<String, Long> invites = module.invites.get(player.getUniqueId());
        if (invites == null) return list;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : invites.entrySet()) {
            Team team = module.teamById(entry.getKey());
            // Entries whose team id no longer resolves, and entries whose expiry has passed, are
            // both skipped.
            if (team != null && entry.getValue() > now) list.add(team);
        }
        return list;
    }

    private void invites(Player player) {
        List<Team> pending = pendingInvites(player);
        if (pending.isEmpty()) {
            module.error(player, "no-invites");
            return;
        }
        module.msg(player, "invites-header", Text.ph("count", pending.size()));
        for (Team team : pending) {
            Text.sendPlain(player, module.rawReplace("invites-line",
                    "%command%", "/team join " + team.name()), module.teamPlaceholders(team));
        }
        module.sound(player, "click");
    }

    private void leave(Player player, String label, String[] args) {
        Team team = requireTeam(player);
        if (team == null) return;
        // The owner cannot leave and is sent the label so the message can name the right command.
        if (team.member(player.getUniqueId()).role() == TeamRole.OWNER) {
            module.error(player, "owner-cannot-leave", Text.ph("label", label));
            return;
        }
        // The confirmation is keyed on the team name, like disband.
        if (!confirmed(player, "leave", team.name(), args, label, "leave")) return;
        // Removal happens before the team message, and the leaver gets their own "left" message
        // directly.
        module.removeMember(team, player.getUniqueId());
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("player", player.getName()));
        module.msg(player, "left", ph);
        module.teamMessage(team, "member-left", "leave", null, ph);
        module.sound(player, "leave");
    }

    private void kick(Player player, String label, String[] args) {
        Team team = requireAction(player, "kick");
        if (team == null) return;
        if (args.length < 1) {
            module.error(player, "usage-kick", Text.ph("label", label));
            return;
        }
        Team.Member target = team.byName(args[0]);
        if (target == null) {
            module.error(player, "not-a-member", Text.ph("player", args[0]));
            return;
        }
        Team.Member self = team.member(player.getUniqueId());
        // The kicker's role must be above the target's, and nobody can kick themselves.
        if (target == self || !self.role().above(target.role())) {
            module.error(player, "cannot-manage", Text.ph("player", target.name()));
            return;
        }
        module.removeMember(team, target.uuid());
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("player", target.name()), Text.ph("by", player.getName()));
        module.teamMessage(team, "member-kicked", "kick", null, ph);
        // A kicked member who is offline gets no direct notice; the team message still goes out.
        Player online = target.online();
        if (online != null) {
            module.msg(online, "you-were-kicked", ph);
            module.sound(online, "kick");
        }
    }

    private void promote(Player player, String label, String[] args, boolean up) {
        String action = up ? "promote" : "demote";
        Team team = requireAction(player, action);
        if (team == null) return;
        if (args.length < 1) {
            module.error(player, "usage-" + action, Text.ph("label", label));
            return;
        }
        Team.Member target = team.byName(args[0]);
        if (target == null) {
            module.error(player, "not-a-member", Text.ph("player", args[0]));
            return;
        }
        Team.Member self = team.member(player.getUniqueId());
        // next is null when the role has no higher or lower step; this is computed first but
        // checked only after the manage check.
        TeamRole next = up ? target.role().promoted() : target.role().demoted();
        // The same rank check as kick: you can only change members whose role is below yours.
        if (target == self || !self.role().above(target.role())) {
            module.error(player, "cannot-manage", Text.ph("player", target.name()));
            return;
        }
        if (next == null) {
            module.error(player, up ? "cannot-promote" : "cannot-demote", Text.ph("player", target.name()));
            return;
        }
        // For promotions the resulting role must also pass self.role().above(next), not only the
        // current role, so nobody can raise a member to a rank that fails that check against their
        // own.
        if (up && !self.role().above(next)) {
            module.error(player, "cannot-manage", Text.ph("player", target.name()));
            return;
        }
        module.setRole(team, target, next);
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("player", target.name()), Text.phParsed("role", module.roleDisplay(next)),
                Text.ph("by", player.getName()));
        module.teamMessage(team, up ? "promoted" : "demoted", up ? "promote" : "demote", null, ph);
    }

    private void transfer(Player player, String label, String[] args) {
        Team team = requireTeam(player);
        if (team == null) return;
        // Only the owner can transfer; the role is read without a null check because requireTeam
        // found the team.
        Team.Member self = team.member(player.getUniqueId());
        if (self.role() != TeamRole.OWNER) {
            module.error(player, "owner-only");
            return;
        }
        if (args.length < 1) {
            module.error(player, "usage-transfer", Text.ph("label", label));
            return;
        }
        Team.Member target = team.byName(args[0]);
        // Choosing yourself as the target gives the same not-a-member error as an unknown name.
        if (target == null || target == self) {
            module.error(player, "not-a-member", Text.ph("player", args[0]));
            return;
        }
        // The confirmation argument is the target's name, and the button repeats it, e.g. "/team
        // transfer Bob confirm".
        if (!confirmed(player, "transfer", target.name(), args, label, "transfer " + target.name())) {
            return;
        }
        // The current owner is set to ADMIN before the target becomes OWNER, so both setRole calls
        // finish with one owner.
        module.setRole(team, self, TeamRole.ADMIN);
        module.setRole(team, target, TeamRole.OWNER);
        TagResolver ph = TagResolver.resolver(module.teamPlaceholders(team),
                Text.ph("player", target.name()), Text.ph("by", player.getName()));
        module.teamMessage(team, "transferred", "promote", null, ph);
    }

    // ---- Customization ----

    private void rename(Player player, String label, String[] args) {
        Team team = requireAction(player, "rename");
        if (team == null) return;
        if (args.length < 1) {
            module.error(player, "usage-rename", Text.ph("label", label));
            return;
        }
        String name = args[0];
        // The team itself is passed to checkName here, while create passes null.
        String error = module.checkName(name, team);
        if (error != null) {
            nameError(player, error, name);
            return;
        }
        // Money is withdrawn only after the name is accepted, so a rejected name costs nothing.
        double cost = module.config().getDouble("rename.cost", 0);
        if (cost > 0 && !plugin.economy().withdraw(player.getUniqueId(), cost)) {
            module.error(player, "not-enough-money", Text.ph("cost", plugin.economy().format(cost)));
            return;
        }
        // The old name is read before module.rename so the message can show both names.
        String old = team.name();
        module.rename(team, name);
        module.teamMessage(team, "renamed", "rename", null,
                module.teamPlaceholders(team), Text.ph("old", old), Text.ph("player", player.getName()));
    }

    private void retag(Player player, String label, String[] args) {
        Team team = requireAction(player, "retag");
        if (team == null) return;
        if (args.length < 1) {
            module.error(player, "usage-retag", Text.ph("label", label));
            return;
        }
        // All arguments are joined with spaces, so a tag may be several words.
        String input = String.join(" ", args);
        // The checkTag result is used only as a pass or fail test; the raw input is what gets
        // stored.
        if (module.checkTag(player, input, team) == null) return;
        double cost = module.config().getDouble("retag.cost", 0);
        if (cost > 0 && !plugin.economy().withdraw(player.getUniqueId(), cost)) {
            module.error(player, "not-enough-money", Text.ph("cost", plugin.economy().format(cost)));
            return;
        }
        team.tag(input);
        // The change is saved right away, the same way sethome and bank changes are.
        module.save(team);
        module.teamMessage(team, "retagged", "rename", null,
                module.teamPlaceholders(team), Text.ph("player", player.getName()));
    }

    private void info(Player player, String[] args) {
        Team team;
        if (args.length == 0) {
            team = requireTeam(player);
            if (team == null) return;
        } else {
            // The argument is tried first as a team name, then as an exact online player name
            // whose team is shown.
            team = module.teamByName(args[0]);
            if (team == null) {
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target != null) team = module.team(target.getUniqueId());
            }
            if (team == null) {
                module.error(player, "team-not-found", Text.ph("name", args[0]));
                return;
            }
        }
        module.menus().info(player, team, null);
    }

    private void consoleInfo(CommandSender sender, String[] args) {
        if (args[0].equalsIgnoreCase("list")) {
            // Sorts a copy, so the collection returned by module.teams() is not reordered.
            List<Team> teams = new ArrayList<>(module.teams());
            teams.sort(TeamMenus.comparator("level"));
            for (Team team : teams) {
                module.msg(sender, "console-list-line", module.teamPlaceholders(team));
            }
            return;
        }
        // Console info needs the team name as the second argument; with none, "?" fills the error.
        Team team = args.length > 1 ? module.teamByName(args[1]) : null;
        if (team == null) {
            module.error(sender, "team-not-found", Text.ph("name", args.length > 1 ? args[1] : "?"));
            return;
        }
        for (String line : module.config().getStringList("messages.info-text")) {
            Text.sendPlain(sender, line, module.teamPlaceholders(team));
        }
    }

    // ---- Chat ----

    private void chat(Player player, String[] args, TeamsModule.ChatMode mode) {
        // Chat needs its own permission on top of core.team.
        if (!player.hasPermission("core.team.chat")) {
            Text.send(player, plugin.getConfig().getString("messages.no-permission"));
            return;
        }
        Team team = requireTeam(player);
        if (team == null) return;
        // Ally chat is refused outright when the team has no allies.
        if (mode == TeamsModule.ChatMode.ALLY && team.allies().isEmpty()) {
            module.error(player, "no-allies");
            return;
        }
        // With text the message is sent once and the player's chat mode stays as it was.
        if (args.length > 0) { // one-off send
            String message = String.join(" ", args);
            if (mode == TeamsModule.ChatMode.ALLY) module.listener().allyChat(player, team, message);
            else module.listener().teamChat(player, team, message);
            return;
        }
        TeamsModule.ChatMode current = module.chatModes.getOrDefault(player.getUniqueId(), TeamsModule.ChatMode.PUBLIC);
        // Running the current mode's command again goes back to PUBLIC; from TEAM, /team ac
        // switches straight to ALLY.
        TeamsModule.ChatMode next = current == mode ? TeamsModule.ChatMode.PUBLIC : mode;
        // PUBLIC is stored as the absence of an entry, so chatModes only holds players in team or
        // ally mode.
        if (next == TeamsModule.ChatMode.PUBLIC) module.chatModes.remove(player.getUniqueId());
        else module.chatModes.put(player.getUniqueId(), next);
        module.msg(player, "chat-mode-changed",
                Text.phParsed("mode", module.raw("chat-mode-" + next.name().toLowerCase(Locale.ROOT))),
                Text.ph("prefix", module.config().getString("chat.team-prefix", "!")));
        module.sound(player, "toggle");
    }

    // ---- Home ----

    private void home(Player player) {
        // Uses the "home" role action; sethome and delhome both use "sethome".
        Team team = requireAction(player, "home");
        if (team == null) return;
        // homeRaw being null means no home was ever set; home() being null afterwards gives the
        // separate world-missing error.
        if (team.homeRaw() == null) {
            module.error(player, "no-home");
            return;
        }
        Location home = team.home();
        if (home == null) {
            module.error(player, "home-world-missing");
            return;
        }
        module.msg(player, "home-teleporting", module.teamPlaceholders(team));
        // A warmup of -1 is passed on when none is configured; the callback checks isOnline
        // because the player may log out before the teleport finishes.
        plugin.teleports().teleport(player, home, module.config().getInt("home.warmup", -1),
                success -> {
                    if (success && player.isOnline()) {
                        module.msg(player, "home-teleported", module.teamPlaceholders(team));
                    }
                });
    }

    private void setHome(Player player) {
        Team team = requireAction(player, "sethome");
        if (team == null) return;
        Location location = player.getLocation();
        String world = location.getWorld().getName();
        // Blocked worlds are compared without case, and admins may set a home in them anyway.
        if (module.config().getStringList("home.blocked-worlds").stream()
                .anyMatch(world::equalsIgnoreCase) && !player.hasPermission("core.team.admin")) {
            module.error(player, "home-world-blocked", Text.ph("world", world));
            return;
        }
        team.home(location);
        module.save(team);
        module.teamMessage(team, "home-set", "sethome", null,
                module.teamPlaceholders(team), Text.ph("player", player.getName()));
        // The ring uses a clone because Location.add changes the object in place, and the original
        // was just stored as the home.
        Fx.dustRing(location.clone().add(0, 0.1, 0), Color.fromRGB(0xEC4899), 0.9, 20);
    }

    private void delHome(Player player) {
        // Deleting the home needs the same role action as setting it.
        Team team = requireAction(player, "sethome");
        if (team == null) return;
        if (team.homeRaw() == null) {
            module.error(player, "no-home");
            return;
        }
        team.home(null);
        module.save(team);
        module.teamMessage(team, "home-deleted", "click", null,
                module.teamPlaceholders(team), Text.ph("player", player.getName()));
    }

    // ---- Bank ----

    private void bank(Player player, String label, String[] args) {
        // No argument, "balance" or "bal" all show the balance, which needs membership but no role
        // action.
        if (args.length == 0 || args[0].equalsIgnoreCase("balance") || args[0].equalsIgnoreCase("bal")) {
            Team team = requireTeam(player);
            if (team == null) return;
            module.msg(player, "bank-balance", module.teamPlaceholders(team));
            module.sound(player, "click");
            return;
        }
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "deposit", "d" -> bankDeposit(player, label, rest);
            case "withdraw", "w" -> bankWithdraw(player, label, rest);
            default -> module.error(player, "usage-bank", Text.ph("label", label));
        }
    }

    private double amount(Player player, String label, String[] args) {
        double amount = args.length > 0 ? Format.parseAmount(args[0]) : -1;
        // Zero, negative, unparsable or missing amounts all send usage and return -1, which
        // callers treat as "stop".
        if (amount <= 0) {
            module.error(player, "usage-bank", Text.ph("label", label));
            return -1;
        }
        // For example, 12.349 becomes 12.34.
        return Format.cents(amount); // whole cents, never sub-cent
    }

    private void bankDeposit(Player player, String label, String[] args) {
        Team team = requireAction(player, "deposit");
        if (team == null) return;
        // "all" floors the player's balance to cents: 12.349 → 1234.9 → 1234 → 12.34.
        double amount = args.length > 0 && args[0].equalsIgnoreCase("all")
                ? Math.floor(plugin.economy().balance(player.getUniqueId()) * 100) / 100
                : amount(player, label, args);
        if (amount <= 0) {
            // Only "all" needs its own message here, because amount() has already sent usage for
            // the other failures.
            if (args.length > 0 && args[0].equalsIgnoreCase("all")) {
                module.error(player, "not-enough-money", Text.ph("cost", plugin.economy().format(0.0)));
            }
            return;
        }
        // Deposits are capped by the space left: with max 10000 and a bank of 9950, a 100 deposit
        // moves only 50.
        double room = module.maxBank() - team.bank();
        if (room <= 0) {
            module.error(player, "bank-full", Text.ph("max", plugin.economy().format(module.maxBank())));
            return;
        }
        amount = Math.min(amount, room);
        // The player is charged the capped amount before the bank is credited, so a failed
        // withdraw leaves the bank unchanged.
        if (!plugin.economy().withdraw(player.getUniqueId(), amount)) {
            module.error(player, "not-enough-money", Text.ph("cost", plugin.economy().format(amount)));
            return;
        }
        team.bank(team.bank() + amount);
        module.save(team);
        module.teamMessage(team, "bank-deposited", "bank", null, module.teamPlaceholders(team),
                Text.ph("player", player.getName()), Text.ph("amount", plugin.economy().format(amount)));
    }

    private void bankWithdraw(Player player, String label, String[] args) {
        Team team = requireAction(player, "withdraw");
        if (team == null) return;
        // "all" takes the whole bank; with an empty bank the amount is 0 and the command returns
        // with no message.
        double amount = args.length > 0 && args[0].equalsIgnoreCase("all")
                ? team.bank() : amount(player, label, args);
        if (amount <= 0) return;
        if (team.bank() < amount) {
            module.error(player, "bank-not-enough", module.teamPlaceholders(team));
            return;
        }
        // The team balance is lowered and saved before the player is paid.
        team.bank(team.bank() - amount);
        module.save(team);
        plugin.economy().deposit(player.getUniqueId(), amount);
        module.teamMessage(team, "bank-withdrew", "bank", null, module.teamPlaceholders(team),
                Text.ph("player", player.getName()), Text.ph("amount", plugin.economy().format(amount)));
    }

    // ---- Allies ----

    private void ally(Player player, String label, String[] args) {
        // A bare ally command or "list" shows the alliance summary followed by each incoming
        // request.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            Team team = requireTeam(player);
            if (team == null) return;
            module.msg(player, "ally-list", module.teamPlaceholders(team));
            // Show open requests, each with its accept command.
            Map<String, Long> requests = module.allyRequests.getOrDefault(team.id(), Map.of());
            for (String id : requests.keySet()) {
                Team from = module.teamById(id);
                // Requests from teams that no longer exist are skipped.
                if (from != null) {
                    Text.sendPlain(player, module.rawReplace("ally-request-line",
                            "%command%", "/" + label + " ally accept " + from.name()),
                            module.teamPlaceholders(from));
                }
            }
            module.sound(player, "click");
            return;
        }

        // Accept "ally <team>" (treated as a request) as well as explicit verbs.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // "list" is not in this list because it was handled above.
        boolean explicit = List.of("request", "add", "accept", "deny", "remove").contains(sub);
        // "/team ally Foo" becomes a request for Foo; "/team ally accept" with no name leaves
        // targetName null and ends in usage.
        String targetName = explicit ? (args.length > 1 ? args[1] : null) : args[0];
        if (!explicit) sub = "request";

        // The role check comes after parsing but before any lookup, so a missing name is only
        // reported to members allowed to manage allies.
        Team team = requireAction(player, "ally");
        if (team == null) return;
        if (targetName == null) {
            module.error(player, "usage-ally", Text.ph("label", label));
            return;
        }
        Team other = module.teamByName(targetName);
        if (other == null) {
            module.error(player, "team-not-found", Text.ph("name", targetName));
            return;
        }
        if (other == team) {
            module.error(player, "ally-self");
            return;
        }
        TagResolver ours = module.teamPlaceholders(team);
        switch (sub) {
            case "request", "add" -> {
                if (team.allies().contains(other.id())) {
                    module.error(player, "already-allies", Text.ph("team", other.name()));
                    return;
                }
                // They already asked us: requesting back accepts it.
                Map<String, Long> incoming = module.allyRequests.get(team.id());
                // A request the other team sent us that has not expired turns our request into an
                // accept; a missing entry defaults to 0 and never matches.
                if (incoming != null
                        && incoming.getOrDefault(other.id(), 0L) >= System.currentTimeMillis()) {
                    acceptAlly(player, team, other);
                    return;
                }
                // A request checks only our own ally limit; acceptAlly checks both sides.
                if (team.allies().size() >= module.maxAllies(team)) {
                    module.error(player, "ally-limit", Text.ph("max", module.maxAllies(team)));
                    return;
                }
                int seconds = module.config().getInt("allies.request-expire-seconds", 300);
                // The request is stored under the other team's id so it shows up in their incoming
                // map.
                module.allyRequests.computeIfAbsent(other.id(), k -> new ConcurrentHashMap<>())
                        .put(team.id(), System.currentTimeMillis() + seconds * 1000L);
                module.msg(player, "ally-requested", Text.ph("team", other.name()));
                module.sound(player, "click");
                // Notify the other side's online members that have the ally permission.
                for (Player online : other.online()) {
                    // Only online members of the other team who may manage allies get the request
                    // and its buttons.
                    if (!module.can(other, online.getUniqueId(), "ally")) continue;
                    module.msg(online, "ally-request-received", ours, Text.ph("seconds", seconds));
                    Text.sendPlain(online, module.rawReplace("ally-request-buttons",
                            "%accept%", "/" + label + " ally accept " + team.name(),
                            "%deny%", "/" + label + " ally deny " + team.name()), ours);
                    module.sound(online, "invite");
                }
            }
            case "accept" -> {
                Map<String, Long> incoming = module.allyRequests.get(team.id());
                Long expiry = incoming == null ? null : incoming.get(other.id());
                // A missing or expired request cannot be accepted.
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    module.error(player, "no-ally-request", Text.ph("team", other.name()));
                    return;
                }
                acceptAlly(player, team, other);
            }
            case "deny" -> {
                Map<String, Long> incoming = module.allyRequests.get(team.id());
                // Deny removes the entry whether or not it has expired; a missing entry gives
                // no-ally-request.
                if (incoming == null || incoming.remove(other.id()) == null) {
                    module.error(player, "no-ally-request", Text.ph("team", other.name()));
                    return;
                }
                module.msg(player, "ally-denied", Text.ph("team", other.name()));
                module.sound(player, "click");
                // The denied team is told through a team message that uses our team's
                // placeholders.
                module.teamMessage(other, "ally-denied-other", "error", null, ours);
            }
            case "remove" -> {
                if (!team.allies().contains(other.id())) {
                    module.error(player, "not-allies", Text.ph("team", other.name()));
                    return;
                }
                // Both teams get an "ally-removed" message, each naming the other team.
                module.unally(team, other);
                module.teamMessage(team, "ally-removed", "leave", null,
                        Text.ph("team", other.name()));
                module.teamMessage(other, "ally-removed", "leave", null,
                        Text.ph("team", team.name()));
            }
            default -> module.error(player, "usage-ally", Text.ph("label", label));
        }
    }

    private void acceptAlly(Player player, Team team, Team other) {
        // Both ally limits are checked again at accept time, since either team may have gained
        // allies since the request.
        if (team.allies().size() >= module.maxAllies(team)) {
            module.error(player, "ally-limit", Text.ph("max", module.maxAllies(team)));
            return;
        }
        if (other.allies().size() >= module.maxAllies(other)) {
            module.error(player, "ally-limit-other", Text.ph("team", other.name()));
            return;
        }
        // Pending requests in both directions are removed so none is left over once the teams are
        // allied.
        Map<String, Long> incoming = module.allyRequests.get(team.id());
        if (incoming != null) incoming.remove(other.id());
        Map<String, Long> outgoing = module.allyRequests.get(other.id());
        if (outgoing != null) outgoing.remove(team.id());
        module.ally(team, other);
        module.teamMessage(team, "ally-formed", "ally", null, Text.ph("team", other.name()));
        module.teamMessage(other, "ally-formed", "ally", null, Text.ph("team", team.name()));
    }

    // ---- Admin ----

    private void admin(CommandSender sender, String label, String[] args) {
        // Admin subcommands need core.team.admin for players and console alike.
        if (!sender.hasPermission("core.team.admin")) {
            Text.send(sender, plugin.getConfig().getString("messages.no-permission"));
            return;
        }
        if (args.length == 0) {
            help(sender, label);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("spy")) {
            if (!(sender instanceof Player player)) {
                Text.send(sender, plugin.getConfig().getString("messages.players-only"));
                return;
            }
            // Set.add returns false when the player is already spying, which turns this into a
            // toggle that removes them.
            boolean on = module.spies.add(player.getUniqueId());
            if (!on) module.spies.remove(player.getUniqueId());
            module.msg(player, on ? "spy-on" : "spy-off");
            module.sound(player, "toggle");
            return;
        }
        if (sub.equals("reload")) {
            module.reloadSettings();
            module.msg(sender, "reloaded");
            return;
        }
        // From here on every subcommand needs a team name in args[1].
        if (args.length < 2) {
            module.error(sender, "usage-admin", Text.ph("label", label));
            return;
        }
        Team team = module.teamByName(args[1]);
        if (team == null) {
            module.error(sender, "team-not-found", Text.ph("name", args[1]));
            return;
        }
        switch (sub) {
            case "disband" -> {
                // The message below can still read team.name() because the Team object outlives
                // its deletion.
                doDisband(team, sender.getName(), true);
                module.msg(sender, "admin-disbanded", Text.ph("team", team.name()));
            }
            case "setlevel", "addxp", "setbank" -> {
                // A negative parse result, or no value at all, counts as invalid; the value is
                // then cast, so setlevel 2.9 becomes level 2.
                double value = args.length > 2 ? Format.parseAmount(args[2]) : -1;
                if (value < 0) {
                    module.error(sender, "usage-admin", Text.ph("label", label));
                    return;
                }
                if (sub.equals("setlevel")) module.setLevel(team, (int) value);
                else if (sub.equals("addxp")) module.addXp(team, (long) value);
                else {
                    // setbank is capped at the module's bank maximum, like deposits.
                    team.bank(Math.min(value, module.maxBank()));
                    module.save(team);
                }
                module.msg(sender, "admin-updated", module.teamPlaceholders(team));
            }
            case "rename" -> {
                if (args.length < 3) {
                    module.error(sender, "usage-admin", Text.ph("label", label));
                    return;
                }
                // Admin rename checks only that no other team has the name; it skips checkName and
                // charges nothing.
                Team existing = module.teamByName(args[2]);
                if (existing != null && existing != team) {
                    module.error(sender, "name-taken", Text.ph("name", args[2]));
                    return;
                }
                module.rename(team, args[2]);
                module.msg(sender, "admin-updated", module.teamPlaceholders(team));
            }
            default -> module.error(sender, "usage-admin", Text.ph("label", label));
        }
    }

    // ---- Tab completion ----

    private List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // The shared list is copied so "admin" can be appended without changing SUBS.
            List<String> subs = new ArrayList<>(SUBS);
            if (sender.hasPermission("core.team.admin")) subs.add("admin");
            return subs;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The sender's own team, or null for the console and players without a team, feeds member
        // and ally suggestions.
        Team own = sender instanceof Player p ? module.team(p.getUniqueId()) : null;
        if (sub.equals("admin")) {
            if (!sender.hasPermission("core.team.admin")) return List.of();
            if (args.length == 2) return ADMIN_SUBS;
            // Team names are offered for the third argument of every admin subcommand except spy.
            if (args.length == 3 && !args[1].equalsIgnoreCase("spy")) return teamNames();
            return List.of();
        }
        if (args.length == 2) {
            return switch (sub) {
                case "invite" -> CoreCommand.players();
                case "kick", "promote", "demote", "transfer" ->
                        own == null ? List.of() : memberNames(own);
                case "join", "accept" -> sender instanceof Player p
                        ? pendingInvites(p).stream().map(Team::name).toList() : List.of();
                case "info", "show" -> teamNames();
                case "top" -> TeamMenus.SORTS;
                case "bank" -> List.of("balance", "deposit", "withdraw");
                case "deposit", "withdraw" -> List.of("100", "1k", "all");
                case "ally", "allies" -> List.of("request", "accept", "deny", "remove", "list");
                // The angle-bracket entries are hints for free text, not values to pick.
                case "create" -> List.of("<name>");
                case "rename" -> List.of("<name>");
                case "retag" -> List.of("<tag>");
                default -> List.of();
            };
        }
        if (args.length == 3) {
            if (sub.equals("create")) return List.of("<tag>");
            // "/team bank deposit|withdraw <amount>" offers the same sample amounts as the short
            // deposit and withdraw forms.
            if (sub.equals("bank")) return List.of("100", "1k", "all");
            if (sub.equals("ally") || sub.equals("allies")) {
                // For "ally remove", ally ids are resolved to names and ids of deleted teams are
                // dropped.
                if (own != null && args[1].equalsIgnoreCase("remove")) {
                    return own.allies().stream().map(module::teamById)
                            .filter(t -> t != null).map(Team::name).toList();
                }
                if (own != null && (args[1].equalsIgnoreCase("accept")
                        || args[1].equalsIgnoreCase("deny"))) {
                    // For "accept" and "deny", the requesting teams in our incoming map are
                    // suggested.
                    return module.allyRequests.getOrDefault(own.id(), Map.of()).keySet().stream()
                            .map(module::teamById).filter(t -> t != null).map(Team::name).toList();
                }
                // Any other ally verb, or a sender without a team, gets all team names.
                return teamNames();
            }
        }
        return List.of();
    }

    private List<String> teamNames() {
        return module.teams().stream().map(Team::name).toList();
    }

    private static List<String> memberNames(Team team) {
        return team.members().stream().map(Team.Member::name).toList();
    }
}
