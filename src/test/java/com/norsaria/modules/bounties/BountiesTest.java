/*
 * Exercises bounties end to end: placing them for money, listing and inspecting them in menus and
 * chat, paying them to killers, and paying contributors back on removal or expiry. The join helper
 * gives each player a known balance and drops the newbie pvp protection. The kill helper attacks
 * with a diamond sword until the victim dies, then respawns them. slotOf finds a target's head in
 * the list menu by regex. The expected balances follow a 10% tax on placing and adding that is not
 * paid back on removal. One test writes an old contribution straight into the database and
 * re-enables the module so it is loaded.
 */
package com.norsaria.modules.bounties;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /bounty set, add, the list menu, check, top, remove with refunds, claims on kills and expiry. */
class BountiesTest extends ServerTest {

    /** A player with the given balance who gave up the newbie protection. */
    private static Player join(String name, double balance) {
        Player player = server.join(name);
        // Removing the newbie protection lets this player attack and be attacked in the kill
        // tests.
        server.tick(30);
        server.console("pvp remove " + name);
        // Withdrawing the whole current balance first makes the deposit the exact final balance,
        // whatever start money the economy gives.
        server.plugin().economy().withdraw(player.getUniqueId(), server.balance(player));
        server.plugin().economy().deposit(player.getUniqueId(), balance);
        return player;
    }

    /** The slot of a target's head in the open bounty list. */
    private static int slotOf(Player viewer, String target) {
        // Matches entries such as 12: PLAYER_HEAD x1 "#1 Ben" and captures the slot number.
        Matcher m = Pattern.compile("(\\d+): PLAYER_HEAD x1 \"#\\d+ " + target + "\"").matcher(server.menu(viewer));
        assertTrue(m.find(), server.menu(viewer));
        return Integer.parseInt(m.group(1));
    }

    private static void kill(Player killer, Player victim) {
        killer.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        // Attacks at most ten times and stops as soon as the victim dies; one tick then lets the
        // death be handled before the check.
        for (int i = 0; i < 10 && !victim.isDead(); i++) server.host.players.attack(killer, victim);
        server.tick(1);
        assertTrue(victim.isDead());
        server.host.players.respawn(victim);
    }

    @Test
    void aBountyIsPlacedListedCheckedAndPaidToTheKiller() {
        // Ann pays 200 plus a 10% tax of 20, so 1000 - 220 = 780 remains.
        Player ann = join("Ann", 1000);
        Player ben = join("Ben", 0);
        Player cal = join("Cal", 0);
        assertTrue(saw(server.run(ann, "bounty set Ben 200"), "put $200 on Ben's head (paid $220, tax $20)."));
        assertEquals(780, server.balance(ann), 0.001);
        assertTrue(saw(server.seen(ben), "[Ben title] bounty! | $200 on your head"));
        assertTrue(saw(server.seen(cal), "Ann put $200 on Ben's head."));

        // Ben's list entry shows the total, the contributor count, his online state and the
        // contributor ranking. Clicking his head opens one head per contributor, with Ann's at
        // slot 10.
        server.run(ann, "bounty");
        assertTrue(server.menu(ann).contains(" Ben\" [bounty: $200 / from 1 player(s), online /  1. Ann $200"), server.menu(ann));
        server.click(ann, slotOf(ann, "Ben"), ClickType.LEFT);
        assertTrue(server.menu(ann).contains("10: PLAYER_HEAD x1 \"Ann\" [put in $200]"), server.menu(ann));
        List<String> check = server.run(cal, "bounty check Ben");
        assertTrue(saw(check, "bounty on Ben: $200") && saw(check, " 1. Ann $200"), check.toString());

        // Cal kills Ben and gets the full $200 on a zero balance; the bounty is then gone and Cal
        // tops the claim ranking.
        kill(cal, ben);
        assertTrue(saw(server.seen(cal), "you claimed the bounty of $200 on Ben!"));
        assertTrue(saw(server.seen(ben), "Cal claimed the bounty on your head."));
        assertEquals(200, server.balance(cal), 0.001);
        assertTrue(saw(server.run(cal, "bounty check Ben"), "there is no bounty on Ben."));
        server.run(cal, "bounty top");
        assertTrue(server.await(cal, "1. Cal $200 (1 claims)"));
    }

    @Test
    void placementsFollowTheRules() {
        Player dan = join("Dan", 100);
        Player eve = join("Eve", 0);
        // Each refusal comes while Dan holds only $100: a non-number, less than the $100 minimum,
        // himself as target, and $100, which costs $110 with tax.
        assertTrue(saw(server.run(dan, "bounty set Eve abc"), "abc is not an amount."));
        assertTrue(saw(server.run(dan, "bounty set Eve 50"), "a bounty is at least $100."));
        assertTrue(saw(server.run(dan, "bounty set Dan 100"), "you can't put a bounty on yourself."));
        assertTrue(saw(server.run(dan, "bounty set Eve 100"), "that costs $110."));
        assertTrue(saw(server.run(dan, "bounty set"), "usage: /bounty set player amount"));
        Player fay = join("Fay", 0);
        // Holding core.bounty.exempt keeps a player from having a bounty.
        server.grant(fay, "core.bounty.exempt");
        assertTrue(saw(server.run(dan, "bounty set Fay 100"), "Fay can't have a bounty."));

        // With $1100, the first $100 bounty on Eve goes through and an immediate second one is
        // refused. Eve, lacking permission, can't remove her own bounty.
        server.plugin().economy().deposit(dan.getUniqueId(), 1000);
        assertTrue(saw(server.run(dan, "bounty set Eve 100"), "put $100 on Eve's head"));
        assertTrue(saw(server.run(dan, "bounty set Eve 100"), "before placing another bounty."));
        assertTrue(saw(server.run(eve, "bounty remove Eve"), "you don't have permission"));

        // Gil has joined and quit, so he is a known offline player and can be targeted; a name
        // that never joined cannot.
        Player gil = join("Gil", 0);
        server.quit(gil);
        Player hub = join("Hub", 500);
        server.run(hub, "bounty set Gil 100");
        // The reply for an offline target is awaited rather than taken from run's immediate
        // result.
        assertTrue(server.await(hub, "put $100 on Gil's head"), "an offline player who played here");
        server.run(hub, "bounty set Nobody 100");
        assertTrue(server.await(hub, "no player named Nobody was found."));
        // The console's /bounty lists bounties as text and marks Gil offline.
        assertTrue(saw(server.console("bounty"), "Gil $100 (1 contributor(s), offline)"));
    }

    @Test
    void removingAndExpiryPayEveryContributorBack() {
        // Jay adds through the menu: clicking Kim's head opens her bounty, and slot 53 asks for an
        // amount in chat. $150 plus $15 tax takes him from 500 to 335.
        Player ivy = join("Ivy", 500);
        Player jay = join("Jay", 500);
        join("Kim", 0);
        server.run(ivy, "bounty set Kim 100");
        server.run(jay, "bounty");
        server.click(jay, slotOf(jay, "Kim"), ClickType.LEFT);
        server.click(jay, 53, ClickType.LEFT);
        assertTrue(saw(server.seen(jay), "type how much to add to Kim's bounty"));
        assertTrue(saw(server.chat(jay, "150"), "added $150 to Kim's bounty, now $250"));
        assertEquals(335, server.balance(jay), 0.001);

        // The lower-case name still finds Kim. Each contributor gets back only what went into the
        // bounty: Jay 335 + 150 = 485 and Ivy 390 + 100 = 490, while the taxes of 15 and 10 stay
        // gone.
        List<String> removed = server.console("bounty remove kim");
        assertTrue(saw(removed, "removed the bounty of $250 on Kim and paid it back."), removed.toString());
        assertTrue(saw(server.seen(jay), "the bounty on Kim was removed; you got $150 back."));
        assertEquals(485, server.balance(jay), 0.001, "the tax is not paid back");
        assertEquals(490, server.balance(ivy), 0.001);

        // A contribution eight days old goes straight into bounties_contributions: a fresh id, Jay
        // as target, Ivy as contributor, $100 and the old timestamp.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 86_400_000L;
        server.plugin().database().update("INSERT INTO bounties_contributions VALUES (?, ?, ?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), jay.getUniqueId().toString(), "Jay", ivy.getUniqueId().toString(), "Ivy",
                100.0, eightDaysAgo).join();
        // Disabling and enabling the module makes it read the new row, so Jay's bounty shows 100
        // before expiry runs.
        BountiesModule module = server.plugin().modules().get(BountiesModule.class);
        server.plugin().modules().setEnabled(module, false);
        server.plugin().modules().setEnabled(module, true);
        assertEquals(100, BountiesModule.bountyOn(jay.getUniqueId()), 0.001);
        // 600 ticks, thirty seconds at 20 ticks a second, give the expiry time to run: Ivy gets
        // her 100 back, 490 + 100 = 590, and the bounty drops to 0.
        server.tick(600);
        assertTrue(saw(server.seen(ivy), "your bounty on Jay ended; you got $100 back."));
        assertEquals(590, server.balance(ivy), 0.001);
        assertEquals(0, BountiesModule.bountyOn(jay.getUniqueId()), 0.001);
    }

    @Test
    void killsFromTheSameAddressPayNothing() {
        Player lou = join("Lou", 500);
        Player max = join("Max", 0);
        server.run(lou, "bounty set Max 100");
        // Alt joins from Max's exact host address, so killing Max counts as a same-address kill
        // that pays nothing and leaves the bounty in place.
        Player alt = server.host.players.join("Alt", max.getAddress().getAddress().getHostAddress());
        server.tick(30);
        server.console("pvp remove Alt");
        kill(alt, max);
        assertTrue(saw(server.seen(alt), "no bounty for Max: you play from the same address."));
        assertEquals(100, BountiesModule.bountyOn(max.getUniqueId()), 0.001, "the bounty stays");
        assertFalse(saw(server.seen(alt), "you claimed the bounty"));
    }
}
