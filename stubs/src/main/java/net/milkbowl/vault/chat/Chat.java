// Stand-in for Vault's net.milkbowl.vault.chat.Chat: only the members NorsaRia calls.
package net.milkbowl.vault.chat;

public abstract class Chat {
}
