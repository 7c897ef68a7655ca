/*
 * Drives the economy commands through the shared test server, as joined players and the console
 * would run them, then checks the lines each command printed and the stored balances. Each new
 * player starts at $100, so every expected balance is that start plus or minus the amounts moved
 * in the test. Where a test calls await instead of reading the lines run returns, the reply is
 * expected only after the command has returned.
 */
package com.norsaria.modules.economy;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /balance, /pay, /paytoggle, /baltop, banknotes and /eco, as players run them. */
class EconomyTest extends ServerTest {

    @Test
    void balanceAndPayMoveMoneyBetweenOnlinePlayers() {
        Player ada = server.joinEmpty("Ada");
        Player ben = server.joinEmpty("Ben");
        // From the $100 start, the pay below leaves Ada at 100 − 10 = 90 and Ben at 100 + 10 =
        // 110.
        assertTrue(saw(server.run(ada, "balance"), "your balance: $100"));
        server.run(ada, "pay Ben 10");
        assertTrue(server.await(ada, "you paid $10 to Ben. balance: $90"));
        assertTrue(saw(server.seen(ben), "you received $10 from Ada."));
        assertEquals(110, server.balance(ben));

        // Each refusal leaves both balances untouched: a non-number, an amount under $1, a payee
        // that is Ada herself written in lower case, and more than the 90 she holds.
        assertTrue(saw(server.run(ada, "pay Ben abc"), "abc is not a valid amount."));
        assertTrue(saw(server.run(ada, "pay Ben 0.5"), "you must pay at least $1."));
        assertTrue(saw(server.run(ada, "pay ada 5"), "you can't pay yourself."));
        assertTrue(saw(server.run(ada, "pay Ben 500"), "you don't have enough money. balance: $90."));
        // The reply for an unknown payee is awaited rather than read from run's lines.
        server.run(ada, "pay Nobody 5");
        assertTrue(server.await(ada, "no player named Nobody was found."));
        assertTrue(saw(server.run(ada, "balance Ben"), "Ben's balance: $110"));

        // The cooldown is set on the module's live config, so it applies at once: the first $1
        // goes through and the second, within 60 seconds, is refused.
        EconomyModule module = server.plugin().modules().get(EconomyModule.class);
        module.config().set("pay.cooldown-seconds", 60);
        server.run(ada, "pay Ben 1");
        assertTrue(server.await(ada, "you paid $1 to Ben."));
        assertTrue(saw(server.run(ada, "pay Ben 1"), "wait 60s before paying again."));
        // The config belongs to the shared server, so the cooldown is put back to 0 here;
        // otherwise later /pay calls in other tests would be refused.
        module.config().set("pay.cooldown-seconds", 0);
        // 90 − 1 = 89 shows that only the first of the two $1 payments was taken.
        assertEquals(89, server.balance(ada));
    }

    @Test
    void largePaymentIsConfirmedAndAnOfflinePayeeIsToldOnJoin() {
        // Dee joins and quits at once, so the server knows her but she is offline when paid.
        Player cy = server.joinEmpty("Cy");
        server.quit(server.joinEmpty("Dee"));
        // Setting Cy to $5000 lets a $1500 payment pass the balance check and reach the
        // confirmation menu.
        server.console("eco set Cy 5000");

        server.run(cy, "pay Dee 1500");
        server.until(() -> server.menu(cy).contains("pay Dee?"));
        assertTrue(server.menu(cy).contains("Menu \"pay Dee?\""), server.menu(cy));
        // Slot 14 of the confirm menu cancels, and nothing is taken, so Cy still holds 5000.
        assertTrue(saw(server.click(cy, 14, ClickType.LEFT), "payment cancelled."));
        assertEquals(5000, server.balance(cy));

        server.run(cy, "pay Dee 1500");
        server.until(() -> server.menu(cy).contains("pay Dee?"));
        // Slot 11 confirms; 5000 − 1500 leaves 3500, and amounts are printed with thousands
        // separators.
        server.click(cy, 11, ClickType.LEFT);
        assertTrue(saw(server.seen(cy), "you paid $1,500 to Dee. balance: $3,500"));

        // The ticks after Dee rejoins give the notice of the payment time to arrive; 100 + 1500 =
        // 1600.
        Player dee = server.join("Dee");
        server.tick(40);
        assertTrue(server.await(dee, "while you were away, Cy paid you $1,500."));
        assertEquals(1600, server.balance(dee));
    }

    @Test
    void payToggleRefusesPaymentsOnlineAndOffline() {
        Player eve = server.joinEmpty("Eve");
        Player fin = server.joinEmpty("Fin");
        assertTrue(saw(server.run(fin, "paytoggle"), "you no longer accept payments."));
        server.run(eve, "pay Fin 5");
        assertTrue(server.await(eve, "Fin is not accepting payments."));

        // After Fin quits, the same refusal still comes back for an offline payee.
        server.quit(fin);
        server.tick(5);
        server.run(eve, "pay Fin 6");
        assertTrue(server.await(eve, "Fin is not accepting payments."), "read from the database when offline");
        // Neither refused payment touched Eve's $100.
        assertEquals(100, server.balance(eve));

        fin = server.join("Fin");
        // Running paytoggle a second time turns payments back on, and the $7 payment then goes
        // through.
        assertTrue(saw(server.run(fin, "paytoggle"), "you accept payments again."));
        server.run(eve, "pay Fin 7");
        assertTrue(server.await(eve, "you paid $7 to Fin."));
    }

    @Test
    void baltopShowsTheRichestInAMenuAndAsAListToTheConsole() {
        Player gus = server.joinEmpty("Gus");
        // A million puts Gus first in the ranking, which both the menu and the console list must
        // show.
        server.console("eco set Gus 1000000");
        server.run(gus, "baltop");
        server.until(() -> server.menu(gus).contains("richest players"));
        String menu = server.menu(gus);
        // The menu lists players by rank from slot 0, with the balance in brackets after the name,
        // and slot 49 shows the viewer's own rank.
        assertTrue(menu.contains("0: PLAYER_HEAD x1 \"#1 Gus\" [balance: $1,000,000]"), menu);
        assertTrue(menu.contains("49: PLAYER_HEAD x1 \"you: #1\""), menu);

        // From the console, baltop prints text lines instead of opening a menu.
        List<String> lines = server.console("baltop", "Gus");
        assertTrue(saw(lines, "#1 Gus - $1,000,000"), lines.toString());
    }

    @Test
    void withdrawWritesASingleUseBanknote() {
        Player hal = server.joinEmpty("Hal");
        // A note must be at least $10 and covered by the balance; writing one for 40 leaves 100 −
        // 40 = 60.
        assertTrue(saw(server.run(hal, "withdraw 5"), "a banknote is worth at least $10."));
        assertTrue(saw(server.run(hal, "withdraw 500"), "you don't have enough money."));
        assertTrue(saw(server.run(hal, "withdraw 40"), "you wrote a banknote of $40."));
        assertEquals(60, server.balance(hal));
        ItemStack note = hal.getInventory().getItemInMainHand();
        assertEquals(Material.PAPER, note.getType());
        // A clone of the note is kept before it is used, so the same note can be tried twice.
        ItemStack copy = note.clone();

        // Using the held note on the block under Hal redeems it: 60 + 40 brings him back to 100
        // and empties his hand.
        server.host.worlds.use(hal, hal.getLocation().getBlock());
        assertTrue(server.await(hal, "you redeemed a banknote of $40."));
        assertEquals(100, server.balance(hal));
        assertTrue(hal.getInventory().getItemInMainHand().getType().isAir());

        // The clone carries the note already redeemed, so it is refused, the balance stays 100,
        // and the copy is taken from the hand.
        hal.getInventory().setItemInMainHand(copy);
        server.host.worlds.use(hal, hal.getLocation().getBlock());
        assertTrue(server.await(hal, "this banknote is not valid"));
        assertEquals(100, server.balance(hal));
        assertTrue(hal.getInventory().getItemInMainHand().getType().isAir(), "a used note is taken away");
    }

    @Test
    void ecoGivesTakesSetsAndResetsAndTellsThePlayer() {
        Player ivy = server.joinEmpty("Ivy");
        // Each /eco change is reported to the console and also told to the player.
        assertTrue(saw(server.console("eco give Ivy 50"), "gave $50 to Ivy. balance: $150"));
        assertTrue(saw(server.seen(ivy), "an admin changed your balance. balance: $150"));
        // Taking $1000 from 150 stops at $0 rather than going negative.
        assertTrue(saw(server.console("eco take Ivy 1000"), "took $1,000 from Ivy. balance: $0"));
        // set accepts a fractional amount and prints it as $42.5.
        assertTrue(saw(server.console("eco set Ivy 42.5"), "set Ivy's balance to $42.5."));
        // reset returns Ivy to the starting $100, and the refusals that follow leave it there for
        // the final check.
        assertTrue(saw(server.console("eco reset Ivy"), "reset Ivy's balance to $100."));
        assertTrue(saw(server.console("eco steal Ivy 5"), "usage: /eco"));
        assertTrue(saw(server.console("eco give Ivy -5"), "-5 is not a valid amount."));
        assertTrue(saw(server.run(ivy, "eco give Ivy 5"), "you don't have permission"));
        assertEquals(100, server.balance(ivy));
    }
}
