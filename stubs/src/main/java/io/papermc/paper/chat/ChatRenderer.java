// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer: only the members NorsaRia calls.
package io.papermc.paper.chat;

public interface ChatRenderer {
}
