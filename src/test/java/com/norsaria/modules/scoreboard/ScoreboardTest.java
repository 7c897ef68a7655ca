/*
 * Drives the sidebar on a shared test server: players join, the server ticks so the board
 * refreshes, and the visible lines are read back as plain text and compared with the shipped
 * layouts. The sell, rank and sb commands change what the placeholders show, and teleports between
 * worlds switch layouts. Settings and extra worlds are prepared once in start, before any test
 * runs.
 */
package com.norsaria.modules.scoreboard;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.HostScoreboard;

/** The sidebar with the shipped layouts: its lines and placeholders, /sb, layouts per world, rank nametags. */
class ScoreboardTest extends ServerTest {

    @BeforeAll
    @Override
    protected void start() throws Exception {
        // The lobby is listed as a disabled world before super.start, so the settings are already
        // written when the plugin loads.
        TestServer.settings(dir, "scoreboard", Map.of("disabled-worlds", List.of("lobby")));
        super.start();
        // Both worlds are created on the running host after super.start; the world test teleports
        // into each of them.
        server.host.worlds.create("world_nether", World.Environment.NETHER);
        server.host.worlds.create("lobby", World.Environment.NORMAL);
    }

    /**
     * Reads the sidebar from the host's own scoreboard type and flattens each line to plain text,
     * so colours and formatting don't affect the comparisons.
     */
    private static List<String> sidebar(Player player) {
        return ((HostScoreboard) player.getScoreboard()).sidebar().stream().map(TestServer::plain).toList();
    }

    @Test
    void theSidebarFillsItsPlaceholdersAndSbHidesAndShowsIt() {
        Player ann = server.join("Ann");
        // Twenty ticks give the sidebar time to refresh before it is read.
        server.tick(20);
        List<String> lines = sidebar(ann);
        assertEquals("smp", lines.get(0), lines.toString());
        // The online count is read from the host when the assertion runs, since other tests on the
        // shared server may still have players online.
        assertTrue(lines.containsAll(List.of("Ann", "rank: member", "balance: $100", "sold: 0", "bounty: none",
                "kills: 0 deaths: 0", "combat: safe",
                "online: " + server.host.players.getOnlinePlayers().size(), "play.example.net")), lines.toString());

        ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 2));
        // Two diamonds at $50 each move "sold" from 0 to 100 and the balance from $100 to $200.
        server.run(ann, "sell hand");
        server.console("rank set Ann vip");
        server.tick(20);
        lines = sidebar(ann);
        assertTrue(lines.contains("sold: 100") && lines.contains("rank: vip") && lines.contains("balance: $200"), lines.toString());

        // With no argument /sb toggles, so a shown board becomes hidden.
        assertTrue(saw(server.run(ann, "sb"), "scoreboard hidden."));
        assertTrue(sidebar(ann).isEmpty());
        assertTrue(saw(server.run(ann, "sb maybe"), "usage: /sb [on|off|toggle]"));
        server.quit(ann);
        // Rejoining checks that the hidden choice is kept for the player instead of being reset on
        // join.
        ann = server.join("Ann");
        server.tick(20);
        assertTrue(sidebar(ann).isEmpty(), "hidden stays hidden after a rejoin");
        assertTrue(saw(server.run(ann, "sb on"), "scoreboard shown."));
        assertTrue(saw(sidebar(ann), "balance: $200"));
    }

    @Test
    void theLayoutFollowsTheWorldAndDisabledWorldsShowNone() {
        Player ben = server.join("Ben");
        server.tick(1);
        ben.teleport(server.host.worlds.getWorld("world_nether").getSpawnLocation());
        server.tick(1);
        List<String> lines = sidebar(ben);
        assertEquals(List.of("nether", "Ben", "y: " + ben.getLocation().getBlockY(), "combat: safe"), lines);
        ben.teleport(server.host.worlds.getWorld("lobby").getSpawnLocation());
        // Twenty ticks rather than one give the board time to reappear, so an empty result shows
        // the world is disabled and not merely slow to refresh.
        server.tick(20);
        assertTrue(sidebar(ben).isEmpty(), "no sidebar in a disabled world");
        ben.teleport(server.host.worlds.main().getSpawnLocation());
        server.tick(1);
        assertEquals("smp", sidebar(ben).get(0));
    }

    @Test
    void rankPrefixesColourNametagsOnEveryPlayersBoard() {
        Player cal = server.join("Cal");
        server.join("Dee");
        server.console("rank set Dee admin");
        server.tick(1);
        // Nametag prefixes sit on teams in each viewer's own board, so Dee's admin prefix is
        // looked up on Cal's board.
        Team team = cal.getScoreboard().getTeams().stream().filter(t -> t.hasEntry("Dee")).findFirst().orElseThrow();
        assertEquals("admin ", TestServer.plain(PlainTextComponentSerializer.plainText().serialize(team.prefix())));
    }
}
