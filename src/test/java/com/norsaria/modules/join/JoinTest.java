/*
 * Checks join and quit messages per rank, first-join handling, /motd and the server-list ping.
 * start writes join.yml and ranks.yml before boot. It then lets Olga and Gina join once, makes
 * Gina vip, and has both leave, so later tests see them as returning players. firstJoins records
 * when that happened, because a rejoin within 5 seconds still counts as a first join and the rank
 * test sleeps past it. The first-join command adds 25 to the starting balance, and the join
 * command runs /motd as the player.
 */
package com.norsaria.modules.join;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Join and quit messages, the first join (broadcast, kit, commands, welcome), /motd and the server-list ping. */
class JoinTest extends ServerTest {

    /** When Olga and Gina joined for the first time; a join within 5 seconds of that still counts as the first. */
    static long firstJoins;

    @BeforeAll
    @Override
    protected void start() throws Exception {
        Path modules = Files.createDirectories(dir.resolve("plugins/NorsaRia/modules"));
        Files.writeString(modules.resolve("join.yml"), """
                join-message:
                  formats:
                    default: "[+] <player>"
                    vip: "<gold>VIP <player> has arrived"
                quit-message:
                  formats:
                    default: "[-] <player>"
                    vip: "<gold>VIP <player> has left"
                commands:
                  first-join: ["eco give <player> 25"]
                  join: ["player: motd"]
                """);
        Files.writeString(modules.resolve("ranks.yml"), """
                default-rank: member
                ranks:
                  member:
                    weight: 0
                  vip:
                    weight: 50
                """);
        super.start();
        firstJoins = System.currentTimeMillis();
        server.join("Olga");
        server.join("Gina");
        server.console("/rank set Gina vip");
        server.settle(25);
        server.quit(server.host.server.getPlayerExact("Olga"));
        server.quit(server.host.server.getPlayerExact("Gina"));
    }

    /**
     * Counts the matching lines rather than testing for presence, so the doubled motd can be
     * checked.
     */
    private static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void firstJoinIsBroadcastAndGetsTheKitCommandsAndWelcome() {
        Player alex = server.join("Alex");
        Player bob = server.join("Bob");
        // uniqueJoins read after Bob joins is the number shown in his welcome.
        int number = server.plugin().modules().get(JoinModule.class).uniqueJoins();
        server.tick(25);
        assertTrue(saw(server.seen(alex), "welcome Bob to the server! (#" + number + ")"), server.seen(alex).toString());
        // A first join is announced with the welcome line in place of the default [+] message.
        assertFalse(saw(server.seen(alex), "[+] Bob"));
        assertTrue(bob.getInventory().contains(Material.STONE_SWORD), "the first-join kit");
        // 100 starting balance plus the 25 from the first-join command.
        assertEquals(125, server.plugin().economy().balance(bob.getUniqueId()), 0.001);
        assertTrue(saw(server.seen(bob), "[Bob title] welcome! | you are player #" + number));
        // The motd after the welcome, and once more from the "player: motd" join command.
        assertEquals(2, count(server.seen(bob), "welcome, Bob!"));
    }

    @Test
    void returningPlayersGetTheMessageOfTheirRank() throws InterruptedException {
        Player hugo = server.join("Hugo");
        // Sleeps until 5.1 s after the first joins, so Olga's rejoin no longer counts as a first
        // join.
        Thread.sleep(Math.max(0, firstJoins + 5100 - System.currentTimeMillis()));
        Player olga = server.join("Olga");
        server.tick(25);
        assertTrue(saw(server.seen(hugo), "[+] Olga"), server.seen(hugo).toString());
        assertTrue(saw(server.seen(olga), "[Olga title] welcome back | Olga"));
        // Still 125, because the first-join command did not run again.
        assertEquals(125, server.plugin().economy().balance(olga.getUniqueId()), 0.001, "first-join commands ran once");
        server.quit(olga);
        assertTrue(saw(server.seen(hugo), "[-] Olga"));

        Player gina = server.join("Gina");
        server.quit(gina);
        // Gina's rank is vip, so her join and quit use the vip formats instead of the defaults.
        assertTrue(saw(server.seen(hugo), "vip Gina has arrived"), server.seen(hugo).toString());
        assertTrue(saw(server.seen(hugo), "vip Gina has left"));
    }

    @Test
    void silentPlayersComeAndGoUnannounced() {
        Player cara = server.join("Cara");
        server.tick(25);
        // Dan, made an operator, comes and goes without any message that Cara can see.
        Player dan = server.op("Dan");
        server.quit(dan);
        server.join("Dan");
        server.quit(server.host.server.getPlayerExact("Dan"));
        List<String> seen = server.seen(cara);
        assertFalse(saw(seen, "[+] Dan") || saw(seen, "[-] Dan"), seen.toString());
    }

    @Test
    void motdForPlayersOnly() {
        Player eve = server.join("Eve");
        server.tick(25);
        List<String> motd = server.run(eve, "/motd");
        // The second line counts the players online at the moment the command runs.
        assertEquals(List.of("[Eve] welcome, Eve!", "[Eve] players online: " + server.host.server.getOnlinePlayers().size(),
                "[Eve] type /kit for your kits."), motd);
        // The console has no player to show the motd to, so it gets the players-only reply.
        assertTrue(saw(server.console("/motd"), "only players can use this command."));
    }

    @Test
    void theServerListShowsTheMotdCountsAndHoverLines() {
        server.join("Finn");
        String ping = server.host.players.ping();
        int online = server.host.server.getOnlinePlayers().size();
        int unique = server.plugin().modules().get(JoinModule.class).uniqueJoins();
        // The expected text combines the motd, the online and unique counts, the hover lines and
        // the version text, all compared after TestServer.plain.
        assertEquals("[ping] a survival server / " + online + "/20 online, " + unique + " players so far | " + online
                + "/20 | survival, " + online + " online", TestServer.plain(ping));
    }
}
