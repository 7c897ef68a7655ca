/*
 * Starts its own test server on a temporary folder and sets up a claim with trust, a greeting and
 * extra claim blocks, then checks all of them come back after a restart. It then backdates the
 * owner's last_seen in claims_players to three days ago. Once that first server is closed, the
 * claims config file is rewritten with a shorter expiry, and a second server started on the same
 * folder lets the expiry check remove the claim.
 */
package com.norsaria.modules.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsaria.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claims, trust and claim blocks are kept in the database; claims of owners long gone expire. */
class ClaimsRestartTest {

    /**
     * JUnit gives each test a fresh folder, which both server starts use as their data folder.
     */
    @TempDir
    Path dir;

    /**
     * Takes the server as an argument because the test runs two servers one after another.
     */
    static Location at(TestServer server, int x, int z) {
        return new Location(server.host.worlds.main(), x, 65, z);
    }

    static ClaimsModule claims(TestServer server) {
        return server.plugin().modules().get(ClaimsModule.class);
    }

    @Test
    void claimsComeBackAfterARestartAndExpireWhenTheirOwnerIsLongGone() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            Player old = server.join("Old");
            Player friend = server.join("Pal");
            UUID pal = friend.getUniqueId();
            server.tick(5);
            old.teleport(at(server, 500, 500));
            server.run(old, "claim");
            server.run(old, "trust Pal containers");
            server.run(old, "claim greeting Come in");
            // Pal's 40 extra blocks on top of the 300 default give the 340 checked after the
            // restart.
            server.console("claimadmin giveblocks Pal 40");
            server.quit(old);
            // Three days back from now, in milliseconds; the expiry is later set to two days, so
            // Old counts as gone.
            long longAgo = System.currentTimeMillis() - 3L * 86_400_000L;
            server.plugin().database().update("UPDATE claims_players SET last_seen = ? WHERE name = ?", longAgo, "Old");
            server.tick(2);

            server.restart();
            Claim claim = claims(server).getClaim(at(server, 500, 500));
            assertNotNull(claim);
            assertEquals(TrustLevel.CONTAINERS, claim.explicitTrust(pal));
            assertEquals("Come in", claim.greeting());
            assertEquals(340, claims(server).data(pal).blocks);
        }

        File file = dir.resolve("plugins/NorsaRia/modules/claims.yml").toFile();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Expiry after 2 days, checked every minute. 2400 ticks is two minutes at 20 ticks a
        // second, enough for a check to run and remove the claim.
        yml.set("expiration.days", 2);
        yml.set("expiration.check-interval-minutes", 1);
        yml.save(file);
        try (TestServer server = TestServer.start(dir)) {
            server.tick(2400);
            assertNull(claims(server).getClaim(at(server, 500, 500)));
            assertEquals(0, claims(server).manager().all().size());
        }
    }
}
