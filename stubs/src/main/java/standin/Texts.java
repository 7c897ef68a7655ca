// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text as the server and its clients show it, in plain letters: game names sent as translation keys
 * ({@code item.minecraft.diamond_sword}) read as their English names ("Diamond Sword"). Adventure
 * finds this class as the platform's plain-text serializer (META-INF/services), as it finds Paper's.
 */
public final class Texts implements PlainTextComponentSerializer.Provider {

    private static final ComponentFlattener FLATTENER = ComponentFlattener.basic().toBuilder()
            .mapper(TranslatableComponent.class, c -> english(c.key()))
            .build();

    /** Made by the service loader. */
    public Texts() {}

    @Override
    public PlainTextComponentSerializer plainTextSimple() {
        return PlainTextComponentSerializer.builder().build();
    }

    @Override
    public Consumer<PlainTextComponentSerializer.Builder> plainText() {
        return builder -> builder.flattener(FLATTENER);
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** An enum constant's name as a server shows it: "ZOMBIE_VILLAGER" becomes "Zombie villager". */
    static String pretty(String constant) {
        String lower = constant.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** "item.minecraft.diamond_sword" becomes "Diamond Sword"; other keys stay as they are. */
    private static String english(String key) {
        if (!key.matches("(item|block|entity)\\.minecraft\\.[a-z0-9_]+")) return key;
        StringBuilder out = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }
}
