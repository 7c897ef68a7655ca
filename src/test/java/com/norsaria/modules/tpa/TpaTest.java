/*
 * Exercises teleport requests as players send, answer, cancel and let them lapse, together with
 * /back. A teleport happens only after ticks have run, so tests advance the server 65 ticks before
 * checking where a player stands. Cooldown, duplicate and limit rules are shown by refused sends.
 * The bypass-cooldown node lets a test send several requests in a row. The config is shared, so
 * the one test that changes the timeout sets it back in a finally block.
 */
package com.norsaria.modules.tpa;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.junit.jupiter.api.Test;

/** /tpa, /tpahere, /tpaccept, /tpdeny, /tpcancel, /tptoggle and /back, as players use them. */
class TpaTest extends ServerTest {

    private static Player join(String name) {
        Player player = server.join(name);
        // Five ticks let the work done on join finish before a test moves the player.
        server.tick(5);
        return player;
    }

    private static void assertAt(double x, double z, Player player) {
        // Compares x and z as one list, so a failure shows both coordinates at once.
        assertEquals(List.of(x, z), List.of(player.getLocation().getX(), player.getLocation().getZ()));
    }

    @Test
    void tpaAcceptedMovesTheAskerAfterTheWarmUpAndBackReturns() {
        server.quit(join("Amy")); // the first join's teleport to spawn would be a place to go back to
        Player amy = join("Amy");
        Player bea = join("Bea");
        // The two players stand 80 blocks apart on x, so arriving at 90.5 or returning to 10.5 can
        // only come from a teleport.
        server.walk(amy, 10.5, 0.5);
        server.walk(bea, 90.5, 0.5);
        assertTrue(saw(server.run(amy, "back"), "there is nowhere to go back to."));
        assertTrue(saw(server.run(amy, "tpa Bea"), "request sent to Bea. it lapses in 60s."));
        List<String> asked = server.seen(bea);
        assertTrue(saw(asked, "Amy wants to teleport to you."), asked.toString());
        assertTrue(saw(asked, "[accept] [deny] (60s)"), asked.toString());

        assertTrue(saw(server.run(bea, "tpaccept"), "you accepted Amy's request."));
        assertTrue(saw(server.seen(amy), "Bea accepted your request."));
        // 65 ticks are enough for the warm-up to run out and the teleport to happen.
        server.tick(65);
        assertAt(90.5, 0.5, amy);
        assertTrue(saw(server.seen(amy), "teleported to Bea."));
        assertTrue(saw(server.seen(bea), "Amy has arrived."));
        // An accepted request is used up, so a second /tpaccept finds nothing.
        assertTrue(saw(server.run(bea, "tpaccept"), "you have no teleport requests."));

        assertTrue(saw(server.run(amy, "back"), "going back..."));
        server.tick(65);
        // /back leads to 10.5, where Amy stood before the accepted request moved her.
        assertAt(10.5, 0.5, amy);
        assertTrue(saw(server.seen(amy), "you are back."));
    }

    @Test
    void tpaHereMovesTheAskedAndMovingCancelsTheWarmUp() {
        Player cal = join("Cal");
        Player dan = join("Dan");
        server.walk(cal, -30.5, 0.5);
        server.walk(dan, -60.5, 0.5);
        assertTrue(saw(server.run(cal, "tpahere Dan"), "asked Dan to come to you."));
        assertTrue(saw(server.seen(dan), "Cal wants you to teleport to them."));
        server.run(dan, "tpaccept Cal");
        // 25 ticks is mid warm-up. A two-block step then cancels the teleport, and both sides are
        // told.
        server.tick(25);
        server.walk(dan, -62.5, 0.5);
        assertTrue(saw(server.seen(dan), "teleport cancelled."));
        assertTrue(saw(server.seen(cal), "Dan did not arrive."));
        server.tick(65);
        assertAt(-62.5, 0.5, dan);

        // Without the bypass, Cal's second request would be refused by the sender cooldown shown
        // in the next test.
        server.grant(cal, "core.tpa.bypass-cooldown");
        server.run(cal, "tpahere Dan");
        server.run(dan, "tpaccept");
        server.tick(65);
        assertAt(-30.5, 0.5, dan);
    }

    @Test
    void denyCancelAndTheirMistakes() {
        Player eve = join("Eve");
        Player fin = join("Fin");
        Player gus = join("Gus");
        server.grant(eve, "core.tpa.bypass-cooldown");
        assertTrue(saw(server.run(fin, "tpdeny"), "you have no teleport requests."));
        server.run(eve, "tpa Fin");
        // The pause makes Gus's request the newer one by at least a millisecond, so the plain
        // /tpdeny is sure to answer Gus.
        server.settle(1); // a later millisecond: the newer request is the one answered first
        server.run(gus, "tpa Fin");
        assertTrue(saw(server.run(fin, "tpdeny Zed"), "you have no request from Zed."));
        assertTrue(saw(server.run(fin, "tpdeny"), "you denied Gus's request."), "the newest goes first");
        assertTrue(saw(server.seen(gus), "Fin denied your request."));

        server.run(eve, "tpa Gus");
        assertTrue(saw(server.run(eve, "tpcancel Zed"), "you have no request waiting with Zed."));
        // Eve now has two requests waiting, to Fin and to Gus. Naming Gus cancels one, and the
        // plain /tpcancel at 338 cancels the one to Fin.
        assertTrue(saw(server.run(eve, "tpcancel Gus"), "cancelled 1 request(s)."));
        assertTrue(saw(server.seen(gus), "Eve cancelled their request."));
        assertTrue(saw(server.run(eve, "tpcancel"), "cancelled 1 request(s)."));
        assertTrue(saw(server.run(eve, "tpcancel"), "you have no requests waiting."));
        assertTrue(saw(server.run(fin, "tpaccept"), "you have no teleport requests."));
    }

    @Test
    void sendingRulesSelfStrangersCooldownDuplicatesAndLimits() {
        Player hal = join("Hal");
        List<Player> others = List.of(join("Ian"), join("Jon"), join("Kim"), join("Lou"), join("Mo"), join("Ned"));
        assertTrue(saw(server.run(hal, "tpa"), "usage: /tpa player"));
        assertTrue(saw(server.run(hal, "tpa Hal"), "you can't send a request to yourself."));
        assertTrue(saw(server.run(hal, "tpa Nobody"), "no player named Nobody was found."));
        server.run(hal, "tpa Ian");
        // A second request right after the first is refused by the ten-second cooldown.
        assertTrue(saw(server.run(hal, "tpa Jon"), "wait 10s before doing that again."));

        server.grant(hal, "core.tpa.bypass-cooldown");
        // A request already waiting with Ian blocks a new one in either direction, /tpa or
        // /tpahere.
        assertTrue(saw(server.run(hal, "tpahere Ian"), "you already have a request waiting with Ian."));
        server.run(hal, "tpa Jon");
        server.run(hal, "tpa Kim");
        // Hal now has three requests out, to Ian, Jon and Kim, so a fourth is over the cap.
        assertTrue(saw(server.run(hal, "tpa Lou"), "you can have at most 3 requests waiting."));

        Player ned = others.get(5);
        // Ian, Jon, Kim, Lou and Mo each ask Ned, which gives Ned five incoming requests.
        for (Player sender : others.subList(0, 5)) server.run(sender, "tpa Ned");
        // Cancelling Ian brings Hal back under his own cap of three, so the refusal that follows
        // comes from Ned's side.
        assertTrue(saw(server.run(hal, "tpcancel Ian"), "cancelled 1"));
        assertTrue(saw(server.run(hal, "tpa Ned"), "Ned has too many requests waiting."));

        // Turning requests off drops all five waiting requests, and each sender hears it as a
        // denial.
        assertTrue(saw(server.run(ned, "tptoggle"), "teleport requests are now off. (5 dropped)"));
        assertTrue(saw(server.seen(others.get(0)), "Ned denied your request."));
        assertTrue(saw(server.run(hal, "tpa Ned"), "Ned is not taking teleport requests."));
        assertTrue(saw(server.run(ned, "tptoggle"), "teleport requests are now on."));
        assertTrue(saw(server.run(hal, "tpa Ned"), "request sent to Ned."));
    }

    @Test
    void requestsLapseAndGoWhenAPlayerLeaves() throws InterruptedException {
        Player oli = join("Oli");
        Player pam = join("Pam");
        Player quin = join("Quin");
        // A five-second timeout keeps the real-time wait short. The finally block puts 60 back
        // because the config is shared with every other test.
        server.plugin().modules().get(TpaModule.class).config().set("timeout-seconds", 5);
        try {
            server.run(oli, "tpa Pam");
            server.run(quin, "tpa Pam");
            // Quitting removes Quin's request from Pam's list right away, without waiting for the
            // timeout.
            server.quit(quin);
            assertTrue(saw(server.seen(pam), "Quin left, so the request is gone."));
            // The lapse is timed by the real clock, not by ticks, so the test sleeps just past the
            // five seconds. The 21 ticks that follow let the server notice it.
            Thread.sleep(5100);
            server.tick(21);
            assertTrue(saw(server.seen(oli), "your request to Pam lapsed."));
            assertTrue(saw(server.seen(pam), "the request from Oli lapsed."));
            assertTrue(saw(server.run(pam, "tpaccept"), "you have no teleport requests."));
        } finally {
            server.plugin().modules().get(TpaModule.class).config().set("timeout-seconds", 60);
        }
    }

    @Test
    void backToTheDeathSpotNeedsItsPermission() {
        Player rex = join("Rex");
        Player sam = join("Sam");
        server.console("pvp remove Rex");
        server.console("pvp remove Sam");
        server.walk(sam, 44.5, -12.5);
        rex.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        // Three sword hits are expected to kill Sam at 44.5, −12.5, which becomes the death spot
        // for /back.
        for (int i = 0; i < 3; i++) server.host.players.attack(rex, sam);
        server.host.players.respawn(sam);
        // The /back hint is checked only after 41 ticks following the respawn.
        server.tick(41);
        assertTrue(saw(server.seen(sam), "use /back to return to where you died."));
        server.walk(sam, 0.5, 0.5);

        // A permission attachment first denies and then grants core.back.death, so the same player
        // shows both outcomes.
        PermissionAttachment death = sam.addAttachment(server.plugin());
        death.setPermission("core.back.death", false);
        assertTrue(saw(server.run(sam, "back"), "you can't go back to where you died."));
        death.setPermission("core.back.death", true);
        assertTrue(saw(server.run(sam, "back"), "going back to where you died..."));
        server.tick(65);
        assertAt(44.5, -12.5, sam);
    }
}
