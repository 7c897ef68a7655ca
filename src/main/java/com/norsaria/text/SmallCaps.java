/*
 * Converts ASCII letters to a parallel alphabet by index while copying some spans unchanged.
 * `convert` walks the input once and checks each character in a fixed order: keep markers, raw
 * mode, backslash escapes, angle-bracket depth, then link words, and only then maps the letter.
 * `keep` wraps a value in the two marker characters, `convert` drops the markers while toggling
 * raw copying, and `strip` deletes them without converting anything. Link words are found by
 * `wordStart` testing the boundary, `wordEnd` finding the extent, and `LINK` matching the whole
 * word.
 */
package com.norsaria.text;

import java.util.regex.Pattern;

/**
 * Maps ASCII letters to the small-caps alphabet.
 *
 * <p>Some parts of the input are passed through unchanged:
 * <ol>
 *   <li>Sections between {@link #KEEP_START} and {@link #KEEP_END}.</li>
 *   <li>MiniMessage tags ({@code <...>}) and characters escaped with a backslash.</li>
 *   <li>Words that match the link pattern.</li>
 * </ol>
 */
public final class SmallCaps {

    private static final String NORMAL = "abcdefghijklmnopqrstuvwxyz";
    /**
     * `map` indexes this by `c - 'a'` or `c - 'A'`, so it must keep exactly 26 characters in
     * alphabet order; for example 'c', and also 'C' when uppercase is converted, both read index
     * 2.
     */
    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private SmallCaps() {
    }

    /**
     * `convert` copies the wrapped value verbatim, and `strip` removes the markers again when
     * small caps are off.
     */
    public static String keep(final String value) {
        return KEEP_START + value + KEEP_END;
    }

    /**
     * Removes the keep markers from the input.
     */
    public static String strip(final String input) {
        // Returns the same instance when there is nothing to remove, so null passes straight
        // through.
        if (input == null || (input.indexOf(KEEP_START) < 0 && input.indexOf(KEEP_END) < 0)) {
            return input;
        }
        return input.replace(String.valueOf(KEEP_START), "").replace(String.valueOf(KEEP_END), "");
    }

    /** Converts the given string to small caps, unless it is empty or null. */
    public static String convert(final String input, final boolean uppercaseToo) {
        if (input == null || input.isEmpty()) return input;

        final StringBuilder out = new StringBuilder(input.length());
        // Counts open '<' characters, so nested brackets such as "<a<b>>" rise to 2 and fall back
        // to 0; an unmatched '<' leaves the rest of the string unconverted.
        int angle = 0;
        boolean raw = false;

        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);

            if (c == KEEP_START || c == KEEP_END) {
                // Markers are never emitted and are not counted, so the first end marker closes
                // raw mode even inside nested keeps.
                raw = c == KEEP_START;
                continue;
            }
            if (raw) {
                out.append(c);
                continue;
            }

            // Copies the escaped character unchanged, so "\<" does not open a tag; a backslash at
            // the very end falls through and is mapped as itself.
            if (c == '\\' && i + 1 < input.length()) {
                out.append(c).append(input.charAt(++i));
                continue;
            }

            // Counting before the depth test makes the '<' itself part of the copied tag.
            if (c == '<') angle++;
            if (angle > 0) {
                out.append(c);
                if (c == '>') angle--;
                continue;
            }

            if (wordStart(input, i)) {
                final int end = wordEnd(input, i);
                if (LINK.matcher(input.substring(i, end)).matches()) {
                    out.append(input, i, end);
                    i = end - 1;
                    continue;
                }
            }
            out.append(map(c, uppercaseToo));
        }
        return out.toString();
    }

    private static final java.util.regex.Pattern LINK =
            java.util.regex.Pattern.compile("(?i)(?:https?://|www\\.)\\S+|[\\w-]+(?:\\.[\\w-]+)*\\.[a-z]{2,}\\S*");

    private static boolean wordStart(final String input, final int i) {
        if (i == 0) {
            return true;
        }
        final char before = input.charAt(i - 1);
        return Character.isWhitespace(before) || before == '>' || before == '(' || before == '[';
    }

    private static int wordEnd(final String input, final int i) {
        int end = i;
        while (end < input.length()) {
            final char c = input.charAt(end);
            // Stopping at '<', closing brackets and the start marker leaves those for the main
            // loop, so a tag or kept span right after a link is still handled.
            if (Character.isWhitespace(c) || c == '<' || c == ')' || c == ']' || c == KEEP_START) {
                break;
            }
            end++;
        }
        return end;
    }

    private static char map(final char c, final boolean uppercaseToo) {
        if (c >= 'a' && c <= 'z') return SMALL.charAt(c - 'a');
        if (uppercaseToo && c >= 'A' && c <= 'Z') return SMALL.charAt(c - 'A');
        return c;
    }

    public static final char KEEP_START = (char) 0xE000;
    public static final char KEEP_END = (char) 0xE001;
}
