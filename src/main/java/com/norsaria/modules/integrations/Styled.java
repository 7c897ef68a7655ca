package com.norsaria.modules.integrations;

import com.norsaria.text.Text;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Renders text styled with MiniMessage tags ({@code <gradient>}, {@code <bold>}
 * and friends) into one of the legacy dialects that other plugins expect.
 */
final class Styled {

    /**
     * Hex colours come out in the §x§R§R§G§G§B§B form. For example, #FF0000 becomes
     * §x§F§F§0§0§0§0.
     */
    private static final LegacyComponentSerializer SECTION =
            LegacyComponentSerializer.builder()
                    .character('§')
                    .hexColors()
                    .useUnusualXRepeatedCharacterHexFormat()
                    .build();
    /**
     * The ampersand dialect writes hex colours in Adventure's default &#RRGGBB form.
     */
    private static final LegacyComponentSerializer AMPERSAND =
            LegacyComponentSerializer.builder()
                    .character('&')
                    .hexColors()
                    .build();

    private Styled() {}

    /**
     * Parses {@code miniMessage} and serializes it into {@code mode} (one of
     * {@code legacy | ampersand | minimessage | plain}, everything else is
     * treated as {@code legacy}). {@code smallCaps} selects whether the text
     * is parsed with or without small caps.
     */
    static String convert(String miniMessage, String mode, boolean smallCaps) {
        // Null or empty input gives "" in every dialect.
        if (miniMessage == null || miniMessage.isEmpty()) return "";
        // A null mode means legacy. Mode names are matched case-insensitively.
        String dialect = mode == null ? "legacy" : mode.toLowerCase(Locale.ROOT);
        // MiniMessage output is the input as given, unparsed, so smallCaps has no effect here.
        if (dialect.equals("minimessage")) return miniMessage;
        Component component;
        try {
            component = smallCaps ? Text.parse(miniMessage) : Text.parseNoCaps(miniMessage);
        } catch (Exception ignored) {
            // Keep the raw text when it cannot be parsed.
            return miniMessage;
        }
        return switch (dialect) {
            case "plain" -> Text.plain(component);
            case "ampersand" -> AMPERSAND.serialize(component);
            default -> SECTION.serialize(component);
        };
    }
}
