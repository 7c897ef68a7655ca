// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The console as a command sender (the backing of {@code Bukkit.getConsoleSender()}): an operator
 * named "CONSOLE" whose messages are printed as {@code [console] <plain text>} and kept for tests.
 */
public final class ConsoleSender {

    private final List<String> messages = new ArrayList<>();

    public void sendMessage(Component message) {
        print(Texts.plain(message));
    }

    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message == null ? "" : message));
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean isOp() {
        return true;
    }

    public void setOp(boolean value) {
        throw new UnsupportedOperationException("The console is always an operator");
    }

    /** Every line the console was sent, oldest first. */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    private synchronized void print(String text) {
        messages.add(text);
        System.out.println("[console] " + text);
    }
}
