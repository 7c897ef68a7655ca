/*
 * Screens chat messages in a fixed order: the rate limit and duplicate check first, then lowering
 * of excess caps, then the word filter. All settings and compiled word patterns are read once, in
 * the constructor. `check` returns a `Result` holding either the cleaned text or, when a message
 * is blocked, the original text with a block key. Only messages that pass update the per-player
 * last-message record, and `forget` drops that record. The bypass flag skips the spam and caps
 * steps; the word filter is skipped only by the bypass permission.
 */
package com.norsaria.modules.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The anti-spam engine: rate-limit, duplicate guard, caps guard and word filter.
 */
final class ChatFilter {

    /** The outcome of filtering one message. */
    record Result(String text, String blockKey, long waitMillis) {
        boolean blocked() {
            return blockKey != null;
        }
    }

    private record Last(String text, long time) {}

    /**
     * Keyed by player UUID, each entry holds the last accepted message and the time it was
     * accepted.
     */
    private final Map<UUID, Last> last = new ConcurrentHashMap<>();

    private final boolean spamEnabled;
    private final long cooldownMs;
    private final boolean duplicateBlock;
    private final long duplicateWindowMs;
    private final boolean capsEnabled;
    private final int capsMinLength;
    private final int capsMaxPercent;
    private final boolean filterEnabled;
    private final List<Pattern> words = new ArrayList<>();
    private final String replacement;
    private final boolean mask;
    private final boolean blockFiltered;

    ChatFilter(ConfigurationSection cfg) {
        spamEnabled = cfg.getBoolean("anti-spam.enabled", true);
        cooldownMs = cfg.getLong("anti-spam.cooldown-ms", 1500);
        duplicateBlock = cfg.getBoolean("anti-spam.block-duplicates", true);
        // The window is configured in seconds and stored in milliseconds, so the default of 30
        // becomes 30000.
        duplicateWindowMs = cfg.getLong("anti-spam.duplicate-window-seconds", 30) * 1000;

        capsEnabled = cfg.getBoolean("anti-caps.enabled", true);
        capsMinLength = cfg.getInt("anti-caps.min-length", 6);
        capsMaxPercent = cfg.getInt("anti-caps.max-percent", 60);

        filterEnabled = cfg.getBoolean("word-filter.enabled", true);
        replacement = cfg.getString("word-filter.replacement", "***");
        mask = cfg.getBoolean("word-filter.mask-each-letter", false);
        blockFiltered = cfg.getBoolean("word-filter.block-message", false);
        for (String entry : cfg.getStringList("word-filter.words")) {
            if (entry == null || entry.isBlank()) continue;
            // Plain entries are trimmed, quoted and matched from a word start with any trailing
            // word characters, so "bad" matches "bad" and "badly" but not "notbad". Entries
            // prefixed with "regex:" are used exactly as written after the prefix.
            String regex = entry.startsWith("regex:")
                    ? entry.substring(6)
                    : "\\b" + Pattern.quote(entry.trim()) + "\\w*";
            // An invalid pattern is dropped without any message, and the remaining words still
            // load.
            try {
                words.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            } catch (Exception ignored) { /* skip an invalid pattern */ }
        }
    }

    /** Filter one message. */
    Result check(Player player, String text, boolean bypass) {
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();

        if (spamEnabled && !bypass) {
            Last previous = last.get(id);
            if (previous != null) {
                long elapsed = now - previous.time();
                // The wait reported is the time left: with the default 1500 ms cooldown and 400 ms
                // elapsed, it is 1100 ms.
                if (elapsed < cooldownMs) {
                    return new Result(text, "slow-down", cooldownMs - elapsed);
                }
                // The duplicate check only runs once the cooldown has passed. Both texts are
                // normalized first, so "Hello!" and "hello" count as the same message.
                if (duplicateBlock && elapsed < duplicateWindowMs
                        && normalize(previous.text()).equals(normalize(text))) {
                    return new Result(text, "duplicate", 0);
                }
            }
        }

        String cleaned = text;

        // Shouting is lowercased rather than blocked.
        if (capsEnabled && !bypass && tooManyCaps(cleaned)) {
            // Lowercase rather than block.
            cleaned = cleaned.toLowerCase(Locale.ROOT);
        }

        if (filterEnabled && !player.hasPermission("core.chat.filter.bypass")) {
            boolean hit = false;
            for (Pattern word : words) {
                Matcher matcher = word.matcher(cleaned);
                if (!matcher.find()) continue;
                hit = true;
                // When filtered messages are blocked, the first hit is enough and no rewriting
                // happens.
                if (blockFiltered) break;
                StringBuilder rebuilt = new StringBuilder();
                // The `find` above consumed the first match, so the matcher is reset before
                // replacing every match.
                matcher.reset();
                while (matcher.find()) {
                    // Masking keeps each match's length, otherwise the fixed replacement is used.
                    // `quoteReplacement` keeps "$" and "\" in it literal.
                    String masked = mask ? "*".repeat(matcher.group().length()) : replacement;
                    matcher.appendReplacement(rebuilt, Matcher.quoteReplacement(masked));
                }
                matcher.appendTail(rebuilt);
                cleaned = rebuilt.toString();
            }
            if (hit && blockFiltered) {
                // A blocked message returns the original text, not the partly cleaned one.
                return new Result(text, "filtered", 0);
            }
        }

        // The original text is stored, so the next duplicate check compares against what the
        // player actually typed.
        last.put(id, new Last(text, now));
        return new Result(cleaned, null, 0);
    }

    private boolean tooManyCaps(String text) {
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) upper++;
            }
        }
        // The percentage uses integer division. For example, 5 capitals among 7 letters gives 500
        // / 7 = 71, which exceeds the default 60.
        return letters >= capsMinLength && (upper * 100 / letters) > capsMaxPercent;
    }

    private static String normalize(String text) {
        // Lowercasing and stripping everything except letters and digits makes duplicates match
        // despite changes in case, spacing or punctuation.
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Removing the entry resets that player's cooldown and duplicate tracking.
     */
    void forget(UUID id) {
        last.remove(id);
    }
}
