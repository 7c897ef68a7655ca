/*
 * Checks that teams survive a restart: the team, its members' roles and its bank are read back,
 * and a member's team name resolves while that member is offline.
 */
package com.norsaria.modules.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.norsaria.TestServer;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Teams, their members, roles and bank are stored and come back at the next start. */
class TeamsRestartTest {

    /**
     * This test uses its own server directory, so the restart does not touch the server that
     * ServerTest shares.
     */
    @TempDir
    Path own;

    @Test
    void teamsComeBackAfterARestartAndAreKnownForOfflineMembers() {
        try (TestServer server = TestServer.start(own)) {
            Player wes = server.join("Wes");
            // 5,000 covers the team creation fee and the 700 bank deposit.
            server.plugin().economy().deposit(wes.getUniqueId(), 5_000);
            Player xia = server.join("Xia");
            server.run(wes, "team create Ravens RVN");
            server.run(wes, "team invite Xia");
            server.run(xia, "team join");
            server.run(wes, "team promote Xia");
            server.run(wes, "team bank deposit 700");

            server.restart();
            // The lookup uses "ravens" for a team created as "Ravens", so name lookup ignores
            // case.
            Team team = TeamsModule.instance().teamByName("ravens");
            assertNotNull(team);
            assertEquals(2, team.size());
            assertEquals(700, team.bank());
            assertEquals(TeamRole.OWNER, team.member(wes.getUniqueId()).role());
            assertEquals(TeamRole.ADMIN, team.member(xia.getUniqueId()).role());
            assertEquals("Ravens", TeamsModule.teamName(xia.getUniqueId()), "Xia is offline");
        }
    }
}
