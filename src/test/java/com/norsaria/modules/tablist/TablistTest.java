/*
 * Checks the tab list with a small tablist.yml and ranks.yml: the header alternates between two
 * frames every 10 ticks, the footer counts online players, and higher-weight ranks are listed
 * first. Rank prefixes also show as scoreboard team prefixes, and both the entry and the team go
 * away when the player quits.
 */
package com.norsaria.modules.tablist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Players;

/** The tab list: animated header and footer, list names, rank order and nametags. */
class TablistTest extends ServerTest {

    @BeforeAll
    @Override
    protected void start() throws Exception {
        // Both configs are written before super.start() so the modules load them rather than their
        // defaults.
        Path modules = Files.createDirectories(dir.resolve("plugins/NorsaRia/modules"));
        Files.writeString(modules.resolve("tablist.yml"), """
                header:
                  interval: 10
                  frames: ["One", "Two"]
                footer:
                  frames: ["<online> online"]
                """);
        Files.writeString(modules.resolve("ranks.yml"), """
                default-rank: member
                ranks:
                  member:
                    weight: 0
                  admin:
                    weight: 100
                    prefix: "[Admin] "
                """);
        super.start();
    }

    private static String tab(Player player) {
        // Reads the tab list as plain text. Expected strings are lower case, and "[Admin] " from
        // ranks.yml is read back as "[admin] ".
        return TestServer.plain(Players.of(player).tabList());
    }

    @Test
    void headerFooterNamesAndRankOrder() {
        Player alex = server.join("Alex");
        Player zed = server.join("Zed");
        server.console("/rank set Zed admin");
        // Gives the rank change time to take effect before the tab list is read.
        server.settle(10);
        server.tick(20);
        String before = tab(alex);
        // Index 1 is the header frame, which is either frame depending on where in the 10-tick
        // cycle the ticks landed.
        String header = before.split("\n")[1];
        assertTrue(header.equals("  one") || header.equals("  two"), before);
        // Zed, at weight 100, is listed above Alex at weight 0, and the footer fills in the count
        // of 2 online players.
        assertTrue(before.endsWith("\n  [admin] Zed\n  Alex\n  2 online"), before);
        server.tick(10);
        // Ten more ticks move to the other frame, since the header interval is 10.
        assertEquals(header.equals("  one") ? "  two" : "  one", tab(alex).split("\n")[1], "the next frame");

        // Zed's nametag comes from a scoreboard team on Alex's scoreboard; its prefix carries the
        // rank prefix.
        Team team = alex.getScoreboard().getTeams().stream().filter(t -> t.hasEntry("Zed")).findFirst().orElseThrow();
        assertEquals("[admin] ", TestServer.plain(PlainTextComponentSerializer.plainText().serialize(team.prefix())));
        server.quit(zed);
        server.tick(20);
        assertTrue(tab(alex).endsWith("\n  Alex\n  1 online"), tab(alex));
        assertTrue(alex.getScoreboard().getTeams().stream().noneMatch(t -> t.hasEntry("Zed")));
    }
}
