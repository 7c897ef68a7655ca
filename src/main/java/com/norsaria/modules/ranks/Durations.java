package com.norsaria.modules.ranks;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for timed rank assignments.
 *
 * <p>Accepts compound values like {@code 1y27d18h16m41s} or a single-unit {@code 9h}.
 */
public final class Durations {

    private static final Pattern PART = Pattern.compile("(\\d+)([smhdwy])");

    private Durations() {
    }

    /** Parses a compound duration (e.g. {@code 1d12h30m}) into seconds, or -1 on malformed input or a non-positive total. */
    public static long parse(String input) {
        if (input == null || input.isEmpty()) {
            return -1;
        }
        String lower = input.toLowerCase(Locale.ROOT);
        Matcher matcher = PART.matcher(lower);
        long seconds = 0;
        int consumed = 0;
        while (matcher.find()) {
            // Each unit must begin where the previous one ended, so text between units (as in "1h
            // x5m") rejects the whole input instead of being skipped.
            if (matcher.start() != consumed) {
                return -1;
            }
            consumed = matcher.end();
            long value;
            try {
                // Digit runs too long for a long throw here and are reported as malformed.
                value = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException ex) {
                return -1;
            }
            seconds += value * switch (matcher.group(2)) {
                case "s" -> 1L;
                case "m" -> 60L;
                case "h" -> 3_600L;
                case "d" -> 86_400L;
                case "w" -> 604_800L;
                // Only "y" reaches this branch, because the pattern admits no other letter. A year
                // counts as 365 days.
                default -> 31_536_000L;
            };
        }
        // Rejects trailing text, input with no unit at all, and totals such as "0s".
        if (consumed != lower.length() || seconds <= 0) {
            return -1;
        }
        return seconds;
    }
}
