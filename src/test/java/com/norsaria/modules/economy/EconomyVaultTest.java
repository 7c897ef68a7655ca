/*
 * Checks that the economy registered with Vault's service manager works on the plugin's own
 * balances, on a server started with Vault and on one started without it. Deposits and withdrawals
 * made through Vault show up in /balance and in the plugin's economy, and a refused withdrawal
 * reports the unchanged balance and a reason.
 */
package com.norsaria.modules.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The economy offered to other plug-ins through Vault, only when Vault is there. */
class EconomyVaultTest {

    @TempDir
    Path dir;

    @Test
    void vaultProviderSharesTheSameBalances() {
        // When started with "Vault", the server registers an Economy provider, which is fetched
        // from the service manager below.
        try (TestServer server = TestServer.start(dir, "Vault")) {
            Economy economy = server.host.server.getServicesManager().getRegistration(Economy.class).getProvider();
            Player jo = server.join("Jo");
            assertEquals(100, economy.getBalance(jo));
            assertTrue(economy.depositPlayer(jo, 25).transactionSuccess());
            assertTrue(server.run(jo, "balance").stream().anyMatch(l -> l.contains("your balance: $125")));
            // 500 is more than the 125 held, so the response fails and still carries the balance
            // 125.
            EconomyResponse refused = economy.withdrawPlayer(jo, 500);
            assertFalse(refused.transactionSuccess());
            assertEquals(125, refused.balance);
            assertEquals("Insufficient funds", refused.errorMessage);
            // Withdrawing the whole 125 is allowed and leaves the plugin's balance at 0.
            assertTrue(economy.withdrawPlayer(jo, 125).transactionSuccess());
            assertEquals(0, server.plugin().economy().balance(jo.getUniqueId()));
        }
        // The second server runs in its own subdirectory without "Vault", and then no Economy
        // registration exists at all.
        try (TestServer server = TestServer.start(dir.resolve("without"))) {
            assertNull(server.host.server.getServicesManager().getRegistration(Economy.class));
        }
    }
}
