/*
 * Registers a PlaceholderAPI expansion named "core" when the hook starts and removes it when it
 * stops. The nested Expansion answers each placeholder by passing the player and the text after
 * "core_" to the module's values lookup. The expansion field is null before start, after a refused
 * registration and after stop, so stop is harmless in any of those states.
 */
package com.norsaria.modules.integrations;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

final class PapiHook implements Hook {

    private final IntegrationsModule module;
    private Expansion expansion;

    PapiHook(IntegrationsModule module) {
        this.module = module;
    }

    @Override
    public void start() {
        expansion = new Expansion(module);
        // A refused registration resets the field before throwing, so a later stop does not try to
        // unregister an expansion that was never registered.
        if (!expansion.register()) {
            expansion = null;
            throw new IllegalStateException("PlaceholderAPI refused the 'core' expansion (another one with that name?)");
        }
    }

    @Override
    public void stop() {
        if (expansion != null) {
            try {
                // Unregister failures are swallowed so that stop always clears the field.
                if (expansion.isRegistered()) expansion.unregister();
            } catch (Exception ignored) {}
            expansion = null;
        }
    }

    @Override
    public String detail() {
        return "%core_...% placeholders";
    }

    /** The {@code %core_...%} expansion, answering from the module's values. */
    private static final class Expansion extends PlaceholderExpansion {

        private final IntegrationsModule module;

        Expansion(IntegrationsModule module) {
            this.module = module;
        }

        @Override public @NotNull String getIdentifier() { return "core"; }

        @Override
        public @NotNull String getAuthor() {
            // All plugin authors are joined into one string, for example two authors become
            // "first, second".
            return String.join(", ", module.plugin().getPluginMeta().getAuthors());
        }

        @Override
        public @NotNull String getVersion() {
            return module.plugin().getPluginMeta().getVersion();
        }

        /** Survive /papi reload. */
        @Override public boolean persist() { return true; }

        @Override public boolean canRegister() { return true; }

        @Override
        public String onRequest(OfflinePlayer player, @NotNull String params) {
            // Once the module is off, leave the placeholder unresolved.
            if (!module.isEnabled()) return null;
            try {
                return module.values().value(player, params);
            } catch (Exception ex) {
                // A lookup failure returns an empty string, which blanks the placeholder, unlike
                // the null above, which leaves it unresolved.
                return "";
            }
        }
    }
}
