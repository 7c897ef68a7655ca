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

    @TempDir
    Path own;

    @Test
    void teamsComeBackAfterARestartAndAreKnownForOfflineMembers() {
        TestServer first = TestServer.start(own);
        TestServer again = null;
        try {
            Player wes = first.join("Wes");
            first.plugin().economy().deposit(wes.getUniqueId(), 5_000);
            Player xia = first.join("Xia");
            first.run(wes, "team create Ravens RVN");
            first.run(wes, "team invite Xia");
            first.run(xia, "team join");
            first.run(wes, "team promote Xia");
            first.run(wes, "team bank deposit 700");

            again = first.restart();
            Team team = TeamsModule.instance().teamByName("ravens");
            assertNotNull(team);
            assertEquals(2, team.size());
            assertEquals(700, team.bank());
            assertEquals(TeamRole.OWNER, team.member(wes.getUniqueId()).role());
            assertEquals(TeamRole.ADMIN, team.member(xia.getUniqueId()).role());
            assertEquals("Ravens", TeamsModule.teamName(xia.getUniqueId()), "Xia is offline");
        } finally {
            (again != null ? again : first).close();
        }
    }
}
