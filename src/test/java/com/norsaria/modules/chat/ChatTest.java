/*
 * Checks the chat module through the messages players see on the test server. It covers the chat
 * line format, mentions and the [i] item token, and the spam, caps, repeat and word filter. It
 * also covers /mutechat, private messages with reply and social spy, ignoring, the settings switch
 * for private messages, staff broadcast and clear, and the colour picker. Most checks send a line
 * with chat or run, then search the returned replies or a player's seen log with saw. One filter
 * check sleeps 1.6 seconds of real time instead of ticking the server to get past the slow-down.
 */
package com.norsaria.modules.chat;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The chat line, mentions, the filter, private messages, ignoring and the staff tools. */
class ChatTest extends ServerTest {

    @Test
    void chatLineNamesTheSenderAndMentionsPing() {
        Player ana = server.join("Ana");
        Player ben = server.join("Ben");
        server.chat(ana, "hi Ben look");
        server.tick(1);
        // A plain name in the text is shown with an @ and also pings that player on the action
        // bar.
        assertTrue(saw(server.seen(ben), "Ana » hi @Ben look"), "" + server.seen(ben));
        assertTrue(saw(server.seen(ben), "[Ben actionbar] Ana mentioned you"));

        // With mention sounds off, no new pings arrive: the count of action-bar lines is the same
        // before and after Abe's mention.
        assertTrue(saw(server.run(ben, "mentions"), "mention sounds off."));
        long pings = server.seen(ben).stream().filter(l -> l.contains("actionbar")).count();
        server.chat(server.join("Abe"), "hey Ben");
        server.tick(1);
        assertEquals(pings, server.seen(ben).stream().filter(l -> l.contains("actionbar")).count());
    }

    @Test
    void theItemTokenShowsTheHeldItemInItsOwnBrackets() {
        Player kip = server.join("Kip");
        kip.getInventory().setItemInMainHand(new ItemStack(Material.STONE_SWORD));
        // [i] is replaced by the held item's name in brackets, followed by its count.
        server.chat(kip, "look [i]");
        assertTrue(saw(server.seen(kip), "Kip » look [Stone Sword] x1"), "" + server.seen(kip));
    }

    @Test
    void filterSlowsSpamAndTamesCapsRepeatsAndWords() throws InterruptedException {
        Player cal = server.join("Cal");
        Player dee = server.join("Dee");
        // A second line right after the first gets a slow-down reply and never reaches Dee.
        server.chat(cal, "first");
        assertTrue(saw(server.chat(cal, "second"), "slow down! wait"));
        assertFalse(saw(server.seen(dee), "Cal » second"));
        // After 1.6 seconds the slow-down no longer applies, so 'FIRST!' is refused only as a
        // repeat of 'first', despite the different case and punctuation.
        Thread.sleep(1600);
        assertTrue(saw(server.chat(cal, "FIRST!"), "don't repeat yourself."));

        // A line in capitals reaches others in lower case, and a listed word is replaced with
        // asterisks.
        server.chat(server.join("Lou"), "THIS IS LOUD TEXT");
        assertTrue(saw(server.seen(dee), "Lou » this is loud text"));
        server.chat(server.join("Rude"), "what a badword thing");
        assertTrue(saw(server.seen(dee), "Rude » what a *** thing"));
    }

    @Test
    void mutechatSilencesEveryoneButStaff() {
        Player mod = server.op("Mod");
        Player eve = server.join("Eve");
        // While chat is muted, ordinary players are refused but operators still reach everyone.
        assertTrue(saw(server.run(mod, "mutechat"), "the chat was muted by Mod."));
        assertTrue(saw(server.chat(eve, "hello?"), "the chat is muted."));
        server.chat(mod, "staff still talk");
        assertTrue(saw(server.seen(eve), "Mod » staff still talk"));
        assertTrue(saw(server.run(mod, "mutechat off"), "the chat was unmuted by Mod."));
        server.chat(eve, "finally");
        assertTrue(saw(server.seen(mod), "Eve » finally"));
    }

    @Test
    void msgAndReplyReachThePartnerAndSpies() {
        Player fox = server.join("Fox");
        Player gus = server.join("Gus");
        Player spy = server.op("Spy");
        // Spy, an operator with social spy on, sees Fox's message to Gus with a [spy] prefix.
        server.run(spy, "socialspy on");
        // Reply needs an earlier partner; Gus can answer with the short alias r because Fox
        // messaged him first.
        assertTrue(saw(server.run(fox, "reply hi"), "you have nobody to reply to."));
        assertTrue(saw(server.run(fox, "msg Gus psst"), "[me → Gus] psst"));
        assertTrue(saw(server.seen(gus), "[Fox → me] psst"));
        assertTrue(saw(server.seen(spy), "[spy] [Fox → Gus] psst"));
        server.run(gus, "r got it");
        assertTrue(saw(server.seen(fox), "[Gus → me] got it"));
        assertTrue(saw(server.run(fox, "msg Fox me"), "you can't message yourself."));
        assertTrue(saw(server.run(fox, "msg Nobody hi"), "no player named Nobody was found."));

        // A vanished player is reported as not found; the second /vanish makes Spy visible again.
        server.run(spy, "vanish");
        assertTrue(saw(server.run(fox, "msg Spy hi"), "no player named Spy was found."));
        server.run(spy, "vanish");
    }

    @Test
    void ignoredPlayersAreNotHeard() {
        Player hal = server.join("Hal");
        Player ivy = server.join("Ivy");
        // Ignoring hides Ivy's public chat from Hal and refuses her private messages; unignoring a
        // second time is rejected.
        assertTrue(saw(server.run(hal, "ignore Hal"), "you can't ignore yourself."));
        assertTrue(saw(server.run(hal, "ignore Ivy"), "you now ignore Ivy."));
        assertTrue(saw(server.run(hal, "ignore"), "ignored (1): Ivy"));
        server.chat(ivy, "can you hear me");
        assertFalse(saw(server.seen(hal), "can you hear me"));
        assertTrue(saw(server.run(ivy, "msg Hal hello"), "Hal is ignoring you."));
        assertTrue(saw(server.run(hal, "unignore Ivy"), "you no longer ignore Ivy."));
        assertTrue(saw(server.run(hal, "unignore Ivy"), "you don't ignore Ivy."));
    }

    @Test
    void privateMessagesTurnedOffInSettingsAreRefused() {
        Player jo = server.join("Jo");
        Player kai = server.join("Kai");
        // Slot 11 of the settings menu toggles private messages; once they are off, Kai's message
        // is refused and nothing reaches Jo.
        server.run(jo, "settings");
        assertTrue(saw(server.click(jo, 11, ClickType.LEFT), "private messages: off"));
        assertTrue(saw(server.run(kai, "msg Jo hi"), "Jo has private messages turned off."));
        assertFalse(saw(server.seen(jo), "[Kai → me]"));
    }

    @Test
    void broadcastAndClearchatReachEveryone() {
        Player mod = server.op("Ray");
        Player liv = server.join("Liv");
        assertTrue(saw(server.run(mod, "broadcast"), "usage: /broadcast <message>"));
        server.run(mod, "broadcast Restart soon");
        assertTrue(saw(server.seen(liv), "broadcast » Restart soon"));
        // Only lines Liv receives after the clear are counted: over 100 new lines, including a
        // notice naming Ray.
        int before = server.seen(liv).size();
        server.run(mod, "clearchat");
        List<String> after = server.since(liv, before);
        assertTrue(after.size() > 100 && saw(after, "the chat was cleared by Ray."));
    }

    @Test
    void chatColourPickerKeepsLockedPresetsLocked() {
        Player max = server.join("Max");
        // core.chat.color opens the picker. Gold, a gray dye in slot 11, is locked, so clicking it
        // leaves chat.color unset. Aqua in slot 10 stores "aqua", which ChatModule then turns into
        // the "<aqua>" tag.
        server.grant(max, "core.chat.color");
        server.run(max, "chatcolor");
        assertTrue(server.menu(max).contains("11: GRAY_DYE x1 \"gold\""), server.menu(max));
        assertTrue(saw(server.click(max, 11, ClickType.LEFT), "you haven't unlocked that colour."));
        assertNull(server.plugin().users().get(max).setting("chat.color"));
        assertTrue(saw(server.click(max, 10, ClickType.LEFT), "your chat colour is now aqua."));
        assertEquals("aqua", server.plugin().users().get(max).setting("chat.color"));
        assertEquals("<aqua>", server.plugin().modules().get(ChatModule.class).chatColor(max));
    }
}
