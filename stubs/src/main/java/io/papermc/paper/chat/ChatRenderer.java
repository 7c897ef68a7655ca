// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer: only the members NorsaRia calls.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Turns a chat message into the line one viewer sees. */
@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** {@code <name> message}, the same for every viewer. */
    static ChatRenderer defaultRenderer() {
        return viewerUnaware((source, name, message) -> Component.text()
                .append(Component.text("<")).append(name).append(Component.text("> ")).append(message).build());
    }

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, name, message, viewer) -> renderer.render(source, name, message);
    }

    /** A renderer whose line does not depend on the viewer. */
    @FunctionalInterface
    interface ViewerUnaware {

        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
