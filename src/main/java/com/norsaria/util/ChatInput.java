package com.norsaria.util;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Asks a player to type one line in chat. The next chat line is taken as the answer (and not
 * shown to anyone); typing {@value #CANCEL} cancels instead. The answer is handled on the main
 * thread.
 */
public final class ChatInput implements Listener {

    public static final String CANCEL = "cancel";

    private record Prompt(Consumer<String> answer, Runnable onCancel) {
    }

    private static final Map<UUID, Prompt> PROMPTS = new ConcurrentHashMap<>();

    public static void ask(Player player, String prompt, Consumer<String> answer) {
        ask(player, prompt, answer, null);
    }

    /**
     * Closes the open menu (the answer is typed in chat), sends the prompt and waits for the next
     * line. A newer question replaces an older one. {@code onCancel} may be null.
     */
    public static void ask(Player player, String prompt, Consumer<String> answer, Runnable onCancel) {
        PROMPTS.put(player.getUniqueId(), new Prompt(answer, onCancel));
        player.closeInventory();
        Text.send(player, prompt);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt = PROMPTS.remove(player.getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        String line = Text.plain(event.message()).trim();
        Bukkit.getScheduler().runTask(NorsaRia.get(), () -> {
            if (!player.isOnline()) return;
            if (line.equalsIgnoreCase(CANCEL)) {
                if (prompt.onCancel() != null) prompt.onCancel().run();
            } else {
                prompt.answer().accept(line);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PROMPTS.remove(event.getPlayer().getUniqueId());
    }
}
