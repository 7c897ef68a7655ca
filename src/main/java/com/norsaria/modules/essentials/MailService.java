package com.norsaria.modules.essentials;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Offline mail — send to players who have joined before, read at leisure. */
final class MailService implements Listener {

    private final EssentialsModule module;
    private final NorsaRia plugin;
    private final Cooldowns sendCooldown = new Cooldowns();

    private static final String CONSOLE = "console";

    /**
     * The read flag is true when the stored is_read column is anything other than 0.
     */
    private record Mail(long id, String sender, String message, long sentAt, boolean read) {
    }

    MailService(EssentialsModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    void register() {
        // Recipient and sender hold UUID strings, with sender set to "console" for non-players.
        // The sender's display name is stored separately so it can be shown without a lookup.
        plugin.database().createTable("""
                CREATE TABLE IF NOT EXISTS essentials_mail (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    recipient TEXT NOT NULL,
                    sender TEXT, sender_name TEXT,
                    message TEXT NOT NULL, sent_at INTEGER NOT NULL,
                    is_read INTEGER DEFAULT 0)""");
        // Every query here filters by recipient, so the index backs all of them.
        plugin.database().createTable("CREATE INDEX IF NOT EXISTS idx_essentials_mail_recipient ON essentials_mail(recipient)");
        module.register(this);
        module.cmd("mail", "core.mail").aliases("email", "inbox").executor(this::mail).completer(this::completer).register();
    }

    private void mail(CommandSender sender, String label, String[] args) {
        // A bare /mail opens the inbox.
        String sub = args.length == 0 ? "read" : EssentialsModule.lower(args[0]);
        switch (sub) {
            case "send", "write" -> send(sender, label, args);
            case "read", "inbox" -> {
                if (!(sender instanceof Player player)) {
                    module.global(sender, "players-only");
                    return;
                }
                // An unparseable or non-positive page becomes 1. Pages past the end are clamped
                // later in read.
                int page = args.length > 1 ? Math.max(1, EssentialsModule.parseInt(args[1], 1)) : 1;
                read(player, page);
            }
            case "clear", "delete" -> {
                if (!(sender instanceof Player player)) {
                    module.global(sender, "players-only");
                    return;
                }
                clear(player);
            }
            default -> module.usage(sender, "mail", label);
        }
    }

    private void send(CommandSender sender, String label, String[] args) {
        // Needs at least "send <player> <word>".
        if (args.length < 3) {
            module.usage(sender, "mail", label);
            return;
        }
        if (!sender.hasPermission("core.mail.send")) {
            module.noPermission(sender);
            return;
        }
        // Everything after the name is the message, so "/mail send Alex hi there" stores "hi
        // there".
        String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        int maxLength = module.config().getInt("mail.max-length", 256);
        if (message.length() > maxLength) {
            module.fail(sender, "mail-too-long", Text.ph("max", maxLength));
            return;
        }
        // The cooldown starts before the async lookup so a quick second send is refused. It is
        // cleared again if delivery fails.
        if (sender instanceof Player player && !player.hasPermission("core.mail.bypass-cooldown")) {
            long left = sendCooldown.remaining(player.getUniqueId());
            if (left > 0) {
                module.fail(sender, "cooldown", Text.ph("time", Format.time(left)));
                return;
            }
            sendCooldown.set(player.getUniqueId(), module.config().getLong("mail.cooldown", 10));
        }

        String name = args[1];
        String senderId = sender instanceof Player p ? p.getUniqueId().toString() : CONSOLE;
        String senderName = sender.getName();
        int maxInbox = module.config().getInt("mail.max-inbox", 50);

        // The online lookup stays on the main thread. A player hidden from the sender is not used
        // here, so resolution falls through to the stored user lookup.
        Player online = Bukkit.getPlayerExact(name);
        UUID onlineId = online != null && !module.hiddenFrom(online, sender) ? online.getUniqueId() : null;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID id = onlineId != null ? onlineId : plugin.users().findUuid(name);
            // The recipient must have a row in users. A UUID without one counts as never joined.
            boolean known = id != null && !plugin.database()
                    .query("SELECT 1 FROM users WHERE uuid = ?", rs -> 1, id.toString())
                    .isEmpty();
            // Read mail counts toward the inbox too, since every row for the recipient is counted.
            int inbox = !known ? 0 : plugin.database().query(
                    "SELECT COUNT(*) FROM essentials_mail WHERE recipient = ?",
                    rs -> rs.getInt(1), id.toString()).stream().findFirst().orElse(0);
            // A max-inbox of 0 or less turns the cap off.
            boolean full = known && maxInbox > 0 && inbox >= maxInbox;
            if (known && !full) {
                // The insert runs synchronously on this worker thread, so the row exists before
                // the confirmation is scheduled.
                plugin.database().updateSync(
                        "INSERT INTO essentials_mail (recipient, sender, sender_name, message, sent_at)"
                                + " VALUES (?, ?, ?, ?, ?)",
                        id.toString(), senderId, senderName, message, System.currentTimeMillis());
            }
            // Prefers the stored name so the reply uses its recorded spelling, falling back to
            // what was typed.
            String recipientName = !known ? name : plugin.database().query(
                    "SELECT name FROM users WHERE uuid = ?", rs -> rs.getString(1), id.toString())
                    .stream().findFirst().orElse(name);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The module may have been disabled while the database work ran.
                if (!module.isEnabled()) {
                    return;
                }
                if (!known || full) {
                    if (sender instanceof Player player) {
                        // Refunds the cooldown so a mistyped name or a full inbox doesn't lock the
                        // sender out.
                        sendCooldown.clear(player.getUniqueId());
                    }
                    if (!known) {
                        module.fail(sender, "never-joined", Text.ph("player", name));
                    } else {
                        module.fail(sender, "mail-inbox-full", Text.ph("player", recipientName));
                    }
                    return;
                }

                if (sender instanceof Player player) {
                    module.play(player, "mail-send");
                    Fx.spawn(player.getLocation().add(0, 1.2, 0), Particle.ENCHANT, 25, 0.4, 0.6);
                }
                module.msg(sender, "mail-sent", Text.ph("player", recipientName));
                // Looked up again here because the recipient may have joined or left during the
                // async work.
                Player recipient = Bukkit.getPlayer(id);
                if (recipient != null) {
                    module.msg(recipient, "mail-received", Text.ph("player", senderName));
                    module.play(recipient, "mail-receive");
                }
            });
        });
    }

    private void read(Player player, int page) {
        String id = player.getUniqueId().toString();
        int perPage = Math.max(1, module.config().getInt("mail.per-page", 8));
        // Newest mail first.
        plugin.database().queryAsync(
                        "SELECT id, sender_name, message, sent_at, is_read FROM essentials_mail"
                                + " WHERE recipient = ? ORDER BY id DESC",
                        rs -> new Mail(rs.getLong(1), rs.getString(2), rs.getString(3),
                                rs.getLong(4), rs.getInt(5) != 0), id)
                .thenAccept(mails -> {
                    if (!mails.isEmpty()) {
                        // Marks all of the recipient's mail read, not just the page shown. The
                        // entries already loaded keep their old flag, so this listing still shows
                        // the unread tags.
                        plugin.database().update("UPDATE essentials_mail SET is_read = 1 WHERE recipient = ?", id);
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The reader may have logged off before the results arrived.
                        if (!module.isEnabled() || !player.isOnline()) {
                            return;
                        }
                        if (mails.isEmpty()) {
                            module.fail(player, "mail-empty");
                            return;
                        }
                        // Ceiling division, so 17 mails at 8 per page gives 3 pages.
                        int pages = (mails.size() + perPage - 1) / perPage;
                        // A page past the end shows the last page, so asking for page 5 of 3 shows
                        // page 3.
                        int current = Math.min(page, pages);
                        module.msg(player, "mail-header", Text.ph("count", mails.size()), Text.ph("page", current), Text.ph("pages", pages));
                        String format = module.raw("mail-entry");
                        String unreadTag = module.raw("mail-unread-tag");
                        // Page 2 at 8 per page covers indices 8 to 15. The end index is capped at
                        // the list size for the last page.
                        for (Mail mail : mails.subList((current - 1) * perPage, Math.min(mails.size(), current * perPage))) {
                            Text.sendPlain(player, format,
                                    Text.ph("player", mail.sender()), Text.ph("message", mail.message()),
                                    Text.ph("date", module.date(mail.sentAt())),
                                    Text.ph("ago", Format.time((System.currentTimeMillis() - mail.sentAt()) / 1000)),
                                    Text.phParsed("new", mail.read() ? "" : unreadTag));
                        }
                        // The footer hints at the next page only while more pages remain.
                        String footer = current < pages ? "mail-footer-next" : "mail-footer";
                        Text.send(player, EssentialsModule.literal(module.raw(footer), "next", String.valueOf(current + 1)));
                        module.play(player, "mail-read");
                    });
                });
    }

    private void clear(Player player) {
        plugin.database().update("DELETE FROM essentials_mail WHERE recipient = ?", player.getUniqueId().toString())
                .thenAccept(removed -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!module.isEnabled() || !player.isOnline()) {
                        return;
                    }
                    // A null count is treated the same as nothing deleted.
                    if (removed == null || removed == 0) {
                        module.fail(player, "mail-empty");
                        return;
                    }
                    module.msg(player, "mail-cleared", Text.ph("count", removed));
                    module.play(player, "mail-clear");
                }));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("core.mail")) {
            return;
        }
        // Never less than one tick. The default 60 ticks is about three seconds at the normal 20
        // ticks per second.
        long delay = Math.max(1, module.config().getLong("mail.join-notify-delay-ticks", 60));
        module.delay(() -> {
            // The player may have left during the delay.
            if (!player.isOnline()) {
                return;
            }
            plugin.database()
                    .queryAsync("SELECT COUNT(*) FROM essentials_mail WHERE recipient = ? AND is_read = 0",
                            rs -> rs.getInt(1), player.getUniqueId().toString())
                    .thenAccept(rows -> {
                        // A missing count row means no unread mail.
                        int unread = rows.isEmpty() ? 0 : rows.get(0);
                        if (unread <= 0) {
                            return;
                        }
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (!module.isEnabled() || !player.isOnline()) {
                                return;
                            }
                            module.msg(player, "mail-join-notice", Text.ph("count", unread));
                            module.play(player, "mail-receive");
                        });
                    });
        }, delay);
    }

    private List<String> completer(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return List.of("read", "send", "clear");
        }
        // Names are suggested only after "send", not after its "write" alias.
        if (args.length == 2 && EssentialsModule.lower(args[0]).equals("send")) {
            return module.visibleNames(sender);
        }
        return List.of();
    }
}
