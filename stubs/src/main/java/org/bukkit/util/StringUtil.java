// Stand-in for Paper's org.bukkit.util.StringUtil: only the members NorsaRia calls.
package org.bukkit.util;

import java.util.Collection;

/** Text helpers for tab completion. */
public final class StringUtil {

    private StringUtil() {}

    /** Adds to {@code collection} every option that starts with {@code token}, ignoring case; returns it. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String option : originals) {
            if (startsWithIgnoreCase(option, token)) collection.add(option);
        }
        return collection;
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
