/*
 * Relays gameplay and staff events to Discord webhooks, formatting each message from templates in
 * the "discord" config section. Bukkit listeners and the package-level entry points build a map of
 * template variables, with player-supplied text passed through user() for markdown escaping.
 * post() resolves the channel's URL and postTo() assembles the JSON payload: username, avatar,
 * content and an optional single embed, each filled by fill() and then safe(). The payload is
 * handed to a WebhookSender queue. start() must run before anything is sent, because active() and
 * postTo() both require the sender that it creates, and stop() clears it again.
 */
package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;

/** Webhook relay for gameplay and staff events. */
final class DiscordRelay implements Listener {
    /**
     * Matches a {name} placeholder whose name uses only lowercase letters and underscores, so
     * {Player} or {player1} is left as literal text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([a-z_]+)}");
    private static final Pattern MARKDOWN = Pattern.compile("([\\\\*_~`|>\\[\\]#])");
    /**
     * Kept as a string for String.replaceAll; it matches a backslash followed by one of the
     * characters that MARKDOWN escapes, so the escape that user() added can be removed.
     */
    private static final String UNESCAPE = "\\\\([\\\\*_~`|>\\[\\]#])";
    private static final Pattern MASS_MENTION = Pattern.compile("@(everyone|here)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_MENTION = Pattern.compile("<(@[!&]?|#)(\\d+)>");

    private final IntegrationsModule module;
    private final NorsaRia plugin;
    private WebhookSender sender;
    private LogTail logTail;
    private PunishmentTail punishments;

    DiscordRelay(IntegrationsModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    /**
     * Creates an empty "discord" section when the config has none, so callers never receive null
     * and every lookup falls back to its default.
     */
    private ConfigurationSection cfg() {
        ConfigurationSection section = module.config().getConfigurationSection("discord");
        return section == null ? module.config().createSection("discord") : section;
    }

    boolean active() { return sender != null; }

    /**
     * Does nothing unless discord.enabled is true. The timeout is floored at 2 seconds and the
     * punishment poll interval at 1 second, so a configured 0 becomes 2 and 1.
     */
    void start() {
        ConfigurationSection cfg = cfg();
        if (!cfg.getBoolean("enabled", false)) return;
        sender = new WebhookSender(plugin.getLogger(), "NorsaRia/" + plugin.getPluginMeta().getVersion(),
                Duration.ofSeconds(Math.max(2, cfg.getInt("timeout-seconds", 10))),
                cfg.getLong("rate-limit-ms", 800L), cfg.getInt("max-queue", 100));
        logTail = new LogTail(this, plugin.getLogger());
        logTail.install();
        punishments = new PunishmentTail(this, plugin);
        punishments.start(Math.max(1, cfg.getInt("punishment-poll-seconds", 5)));
    }

    /**
     * The stop message is queued before sender.shutdown() so the worker can still deliver it. The
     * fields are then nulled so that active() reports false and postTo() refuses to send.
     */
    void stop(boolean serverStopping) {
        if (sender == null) return;
        if (logTail != null) logTail.uninstall();
        if (punishments != null) punishments.stop();
        if (serverStopping) post("stop", base());
        // Give the queue worker a longer chance to drain the final stop message on shutdown.
        sender.shutdown(serverStopping ? 4000L : 1500L);
        sender = null;
        logTail = null;
        punishments = null;
    }

    PunishmentTail punishments() { return punishments; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // During a vanished player's chat, skip() suppresses the relay. The message is flattened
        // to plain text and escaped before it goes into {message}.
        if (!active() || skip(event.getPlayer())) return;
        Map<String, String> vars = player(event.getPlayer());
        vars.put("message", user(Text.plain(event.message())));
        post("chat", vars);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!active()) return;
        Player player = event.getPlayer();
        if (skip(player)) return;
        Map<String, String> vars = player(player);
        boolean first;
        // If the user store throws, Bukkit's hasPlayedBefore() is used as the fallback answer.
        try {
            first = plugin.users().isFirstJoin(player);
        } catch (Exception firstJoinLookupFailure) {
            first = !player.hasPlayedBefore();
        }
        // A first join goes to the first-join channel only when that channel has a usable URL. The
        // normal join is then also sent only if send-join-too is set; otherwise it falls through
        // to join alone.
        if (first && channelUrl("first-join") != null) {
            post("first-join", vars);
            if (!channel("first-join").getBoolean("send-join-too", false)) return;
        }
        post("join", vars);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!active() || skip(event.getPlayer())) return;
        Map<String, String> vars = player(event.getPlayer());
        // The quitting player is still counted while the quit event runs, so one is subtracted.
        // The result is floored at zero: a count of 0 gives 0, not -1.
        vars.put("online", String.valueOf(Math.max(0, Bukkit.getOnlinePlayers().size() - 1)));
        post("quit", vars);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!active() || skip(event.getPlayer())) return;
        Component message = event.deathMessage();
        // A null death message means no message is shown, so nothing is relayed.
        if (message == null) return;
        Map<String, String> vars = player(event.getPlayer());
        // Translatable death messages are rendered in US English before being flattened, so the
        // webhook receives readable text instead of translation keys.
        vars.put("death_message", user(Text.plain(GlobalTranslator.render(message, Locale.US))));
        Player killer = event.getPlayer().getKiller();
        vars.put("killer", killer == null ? "" : user(killer.getName()));
        post("death", vars);
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // Only the initial server startup posts the start message; a reload-type load does not.
        if (active() && event.getType() == ServerLoadEvent.LoadType.STARTUP) post("start", base());
    }

    private boolean skip(Player player) {
        return cfg().getBoolean("skip-vanished", true) && Placeholders.isVanished(player);
    }

    /** External helper entry points. Names remain plain text and are escaped before sending. */
    void vote(String name, String service) {
        if (!active()) return;
        Map<String, String> vars = named(name);
        vars.put("service", user(service));
        post("vote", vars);
    }

    /**
     * Unlike vote(), this does not check active() here; postTo() still returns false when no
     * sender exists.
     */
    void report(String id, String reporter, String target, String reason) {
        Map<String, String> vars = named(target);
        vars.put("id", user(id));
        vars.put("reporter", user(reporter));
        vars.put("target", user(target));
        vars.put("reason", user(reason));
        post("report", vars);
    }

    void helpop(String name, String message) {
        Map<String, String> vars = named(name);
        vars.put("message", user(message));
        post("helpop", vars);
    }

    void store(String order, String source, String name, String packages, String commands) {
        Map<String, String> vars = named(name);
        vars.put("order", user(order));
        vars.put("source", user(source));
        vars.put("packages", user(packages));
        vars.put("commands", user(commands));
        post("store", vars);
    }

    /**
     * Revoked punishments are sent through the "unpunishment" channel and new ones through
     * "punishment", with the same variables.
     */
    void punishment(boolean revoked, String id, String type, String target, String staff, String reason, String duration) {
        Map<String, String> vars = named(target);
        vars.put("id", user(id));
        vars.put("type", user(type));
        vars.put("target", user(target));
        vars.put("staff", user(staff));
        vars.put("reason", user(reason));
        vars.put("duration", user(duration));
        post(revoked ? "unpunishment" : "punishment", vars);
    }

    /**
     * Uses the templates of the "test" channel section but the URL of the named channel. The test
     * fails if either is missing, and it returns true once the message is queued, not delivered.
     */
    boolean test(String channel) {
        if (!active() || channelUrl(channel) == null) return false;
        Map<String, String> vars = base();
        vars.put("channel", channel);
        return postTo("test", vars, channelUrl(channel));
    }

    /**
     * Server values come straight from config and are not markdown-escaped. The online count is
     * read at call time.
     */
    Map<String, String> base() {
        Map<String, String> vars = new HashMap<>();
        ConfigurationSection cfg = cfg();
        vars.put("server", cfg.getString("server-name", "Server"));
        vars.put("server_avatar", cfg.getString("server-avatar", ""));
        vars.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        vars.put("max", String.valueOf(Bukkit.getMaxPlayers()));
        return vars;
    }

    private Map<String, String> player(Player player) {
        Map<String, String> vars = base();
        vars.put("player", user(player.getName()));
        vars.put("uuid", player.getUniqueId().toString());
        vars.put("world", user(player.getWorld().getName()));
        vars.put("avatar", avatar(player.getUniqueId().toString(), player.getName()));
        return vars;
    }

    /**
     * The UUID is taken only from the server's offline-player cache. If the name is not cached,
     * the name itself stands in for {uuid}, both in the variables and in the avatar URL.
     */
    private Map<String, String> named(String name) {
        Map<String, String> vars = base();
        String clean = name == null ? "" : name;
        UUID uuid = null;
        try {
            OfflinePlayer cached = clean.isEmpty() ? null : Bukkit.getOfflinePlayerIfCached(clean);
            if (cached != null) uuid = cached.getUniqueId();
        } catch (Exception ignored) {
            // Lookup is cache-only and failure simply falls back to a name-based avatar.
        }
        vars.put("player", user(clean));
        vars.put("uuid", uuid == null ? clean : uuid.toString());
        vars.put("world", "");
        vars.put("avatar", clean.isEmpty() ? "" : avatar(uuid == null ? clean : uuid.toString(), clean));
        return vars;
    }

    private String avatar(String uuid, String name) {
        return cfg().getString("avatar-url", "https://mc-heads.net/avatar/{uuid}/128")
                .replace("{uuid}", uuid)
                .replace("{player}", name);
    }

    private String user(String raw) {
        if (raw == null) return "";
        // Prefixes each markdown-significant character with a backslash, so "a*b_c" becomes
        // "a\*b\_c". Null becomes an empty string.
        return cfg().getBoolean("escape-markdown", true) ? MARKDOWN.matcher(raw).replaceAll("\\\\$1") : raw;
    }

    private ConfigurationSection channel(String name) {
        return cfg().getConfigurationSection("channels." + name);
    }

    /**
     * Returns null when the channel section is missing, disabled or has no http(s) URL. A blank
     * channel URL falls back to discord.default-url.
     */
    String channelUrl(String name) {
        ConfigurationSection channel = channel(name);
        if (channel == null || !channel.getBoolean("enabled", true)) return null;
        String url = channel.getString("url", "");
        if (url == null || url.isBlank()) url = cfg().getString("default-url", "");
        url = url == null ? "" : url.trim();
        return url.startsWith("https://") || url.startsWith("http://") ? url : null;
    }

    private boolean post(String channelName, Map<String, String> vars) {
        String url = channelUrl(channelName);
        return url != null && postTo(channelName, vars, url);
    }

    /**
     * The sender is read once into a local, so a concurrent stop() that nulls the field cannot
     * null it mid-call.
     */
    private boolean postTo(String channelName, Map<String, String> vars, String url) {
        WebhookSender out = sender;
        ConfigurationSection channel = channel(channelName);
        if (out == null || channel == null || url == null) return false;

        JsonObject payload = new JsonObject();
        String username = limit(fill(channel.getString("username", "{server}"), vars), 80);
        // Strips the backslashes that user() added, since they would otherwise appear in the name.
        // Any casing of "discord" or "clyde" is then rewritten, because Discord rejects webhook
        // usernames containing those words.
        username = username.replaceAll(UNESCAPE, "$1").replaceAll("(?i)discord", "d1scord").replaceAll("(?i)clyde", "clyd3");
        if (!username.isBlank()) payload.addProperty("username", username);
        String avatar = fill(channel.getString("avatar", ""), vars);
        if (isUrl(avatar)) payload.addProperty("avatar_url", avatar);

        String content = limit(fill(channel.getString("content", ""), vars), 2000);
        if (!content.isBlank()) payload.addProperty("content", content);

        ConfigurationSection embedSection = channel.getConfigurationSection("embed");
        if (embedSection != null && embedSection.getBoolean("enabled", false)) {
            JsonObject embed = embed(embedSection, vars);
            if (embed.size() > 0) {
                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);
            }
        }
        // A payload with neither content nor an embed is not queued, and false is returned.
        if (!payload.has("content") && !payload.has("embeds")) return false;
        // An empty "parse" list in allowed_mentions tells Discord to ping no users, roles or
        // everyone, even if a mention slips past safe().
        if (cfg().getBoolean("block-mentions", true)) {
            JsonObject mentions = new JsonObject();
            mentions.add("parse", new JsonArray());
            payload.add("allowed_mentions", mentions);
        }
        out.submit(url, payload.toString());
        return true;
    }

    /**
     * Each text field is capped at Discord's embed limit: 256 for title and author, 4096 for
     * description, 2048 for footer.
     */
    private JsonObject embed(ConfigurationSection section, Map<String, String> vars) {
        JsonObject embed = new JsonObject();
        put(embed, "title", limit(fill(section.getString("title", ""), vars), 256));
        put(embed, "description", limit(fill(section.getString("description", ""), vars), 4096));
        String link = fill(section.getString("url", ""), vars);
        if (isUrl(link)) embed.addProperty("url", link);

        String author = limit(fill(section.getString("author", ""), vars), 256);
        if (!author.isBlank()) {
            JsonObject object = new JsonObject();
            object.addProperty("name", author);
            String icon = fill(section.getString("author-icon", ""), vars);
            if (isUrl(icon)) object.addProperty("icon_url", icon);
            embed.add("author", object);
        }
        String footer = limit(fill(section.getString("footer", ""), vars), 2048);
        if (!footer.isBlank()) {
            JsonObject object = new JsonObject();
            object.addProperty("text", footer);
            String icon = fill(section.getString("footer-icon", ""), vars);
            if (isUrl(icon)) object.addProperty("icon_url", icon);
            embed.add("footer", object);
        }
        image(embed, "thumbnail", fill(section.getString("thumbnail", ""), vars));
        image(embed, "image", fill(section.getString("image", ""), vars));
        // Color and timestamp are added only when another field exists. A color-only embed
        // therefore stays empty, and postTo() drops it.
        boolean hasContent = embed.size() > 0;
        if (hasContent) {
            Integer color = color(section.getString("color", ""));
            if (color != null) embed.addProperty("color", color);
            if (section.getBoolean("timestamp", false)) embed.addProperty("timestamp", Instant.now().toString());
        }
        return embed;
    }

    private static void put(JsonObject object, String key, String value) {
        if (value != null && !value.isBlank()) object.addProperty(key, value);
    }

    private static void image(JsonObject embed, String key, String url) {
        if (!isUrl(url)) return;
        JsonObject object = new JsonObject();
        object.addProperty("url", url);
        embed.add(key, object);
    }

    private static boolean isUrl(String value) {
        // Rejects any value containing a space, such as a URL whose placeholder was filled with a
        // name that has spaces.
        return value != null && (value.startsWith("https://") || value.startsWith("http://")) && value.indexOf(' ') < 0;
    }

    /**
     * "#FF8800" parses to 16746496. Values beyond the int range, such as "FFFFFFFF", throw and
     * return null. The mask keeps only the low 24 bits, so "1FF8800" also gives 0xFF8800.
     */
    private static Integer color(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            String hex = raw.trim().startsWith("#") ? raw.trim().substring(1) : raw.trim();
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String fill(String template, Map<String, String> vars) {
        if (template == null || template.isEmpty()) return "";
        Matcher matcher = VARIABLE.matcher(template);
        StringBuilder out = new StringBuilder();
        // Unknown variables are written back unchanged, so "{foo}" stays "{foo}".
        while (matcher.find()) {
            String value = vars.get(matcher.group(1));
            // quoteReplacement is required because the values contain the backslashes added by
            // user() and may contain '$'. appendReplacement would otherwise read these as escapes
            // or group references and fail or drop characters.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return safe(out.toString());
    }

    private String safe(String text) {
        if (!cfg().getBoolean("block-mentions", true)) return text;
        String result = MASS_MENTION.matcher(text).replaceAll("@\u200B$1");
        return DIRECT_MENTION.matcher(result).replaceAll("<\u200B$1$2>");
    }

    private static String limit(String text, int max) {
        if (text == null) return "";
        // The ellipsis counts toward the limit: with max 80, a 100-character text keeps 79
        // characters plus "…", 80 in total.
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "\u2026";
    }
}
