package com.norsaria.modules.moderation;

import com.norsaria.util.Format;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration parsing ({@code 30m}, {@code 2d12h}, {@code permanent}).
 */
final class Durations {

  /** Sentinel for a duration that never expires. */
  static final long PERMANENT = 0;
  /** Sentinel for unparseable input. */
  static final long INVALID = -1;

  /**
   * "mo" must come before "m" in the alternation, or "2mo" would match "2m" and leave "o"
   * unmatched.
   */
  private static final Pattern PART = Pattern.compile("(\\d+)(mo|y|w|d|h|m|s)");
  private static final Pattern WHOLE = Pattern.compile("((\\d+)(mo|y|w|d|h|m|s))+");
  private static final Set<String> PERM_WORDS =
      Set.of("perm", "permanent", "forever", "never", "p");

  private Durations() {
  }

  /**
   * Parses a duration string into milliseconds.
   *
   * @return {@link #PERMANENT} for permanent-style input, the positive duration in
   *     milliseconds otherwise, or {@link #INVALID} when it cannot be parsed. Multi-part input
   *     such as {@code 2d12h} sums its parts; a bare number without a unit is invalid.
   */
  static long parse(String input) {
    if (input == null || input.isEmpty()) {
      return INVALID;
    }
    // Locale.ROOT keeps "PERM" or "2D" parsing the same under any default locale.
    String text = input.toLowerCase(Locale.ROOT);
    if (PERM_WORDS.contains(text)) {
      return PERMANENT;
    }
    // WHOLE rejects stray text, so PART.find() below can only ever see unit parts.
    if (!WHOLE.matcher(text).matches()) {
      return INVALID;
    }
    Matcher matcher = PART.matcher(text);
    long total = 0;
    while (matcher.find()) {
      long amount;
      try {
        amount = Long.parseLong(matcher.group(1));
      } catch (NumberFormatException e) {
        // A digit run too long for a long, e.g. "99999999999999999999s", is rejected.
        return INVALID;
      }
      long unit = switch (matcher.group(2)) {
        case "s" -> 1_000L;
        case "m" -> 60_000L;
        case "h" -> 3_600_000L;
        case "d" -> 86_400_000L;
        case "w" -> 604_800_000L;
        case "mo" -> 30L * 86_400_000L;
        case "y" -> 365L * 86_400_000L;
        default -> 0L;
      };
      // Each part is capped at half the long range.
      if (amount > Long.MAX_VALUE / 2 / unit) {
        return INVALID;
      }
      total += amount * unit;
    }
    // Input like "0s" sums to 0, which would read as PERMANENT, so it is invalid.
    return total <= 0 ? INVALID : total;
  }

  /** Whether the input parses as any kind of duration, permanent or timed. */
  static boolean looksLike(String input) {
    return parse(input) != INVALID;
  }

  /** Formats a duration in milliseconds for display. */
  static String format(long millis) {
    // Rounds up to whole seconds: 1 ms shows as 1 s, 1500 ms as 2 s.
    long seconds = (millis + 999) / 1000;
    return Format.time(seconds);
  }
}
