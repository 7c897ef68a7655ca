/*
 * Drives /team the way players use it on one shared server: creating and joining, roles, the bank,
 * rename and retag, home, team and ally chat, the list menu, friendly fire and kill scoring,
 * online XP, levels, interest, and the admin reload of teams.yml. Each test joins its own players
 * through the local join helper and builds its teams with the team helper, so tests don't share
 * teams. Expected balances start from 10,100, which is the 10,000 the helper deposits plus a
 * starting 100.
 */
package com.norsaria.modules.teams;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /team and its subcommands, team chat, friendly fire, kill scoring, levels and interest, as players meet them. */
class TeamsTest extends ServerTest {

    /** A player with money to spend, past the first-join greetings and without newbie PvP protection. */
    private static Player join(String name) {
        // The 10 ticks let the first-join messages go by before the test reads what the player
        // sees.
        Player player = server.join(name);
        server.tick(10);
        server.plugin().economy().deposit(player.getUniqueId(), 10_000);
        // Removes the new-player PvP protection so the combat tests can damage this player.
        server.console("pvp remove " + name);
        return player;
    }

    private static Team team(String name) {
        return TeamsModule.instance().teamByName(name);
    }

    /** A team of {@code owner} with {@code members} invited and joined. */
    private static Team team(String name, String tag, Player owner, Player... members) {
        // The owner invites each member and the member joins by name, which makes the team size 1
        // plus the number of members.
        server.run(owner, "team create " + name + " " + tag);
        for (Player member : members) {
            server.run(owner, "team invite " + member.getName());
            server.run(member, "team join " + name);
        }
        return team(name);
    }

    @Test
    void createInviteJoinAndTheInfoMenu() {
        Player ada = join("Ada");
        Player ben = join("Ben");
        List<String> made = server.run(ada, "team create Wolves WLF");
        // Creating a team costs $1,000, taking Ada from 10,100 to 9,100.
        assertTrue(saw(made, "team Wolves [wlf] created for $1,000."), made.toString());
        assertEquals(10_100 - 1_000, server.balance(ada));
        // The name check ignores case, so "wolves" clashes with "Wolves".
        assertTrue(saw(server.run(ben, "team create wolves WOO"), "a team named wolves already exists"));
        // "Ab" is under the 3-character minimum for team names.
        assertTrue(saw(server.run(ben, "team create Ab WOO"), "team names are 3 to 16 characters long"));
        assertTrue(saw(server.run(ben, "team create Other WLF"), "the tag WLF is taken"));
        assertTrue(saw(server.run(ada, "team create Again AG"), "you are already in a team"));

        assertTrue(saw(server.run(ben, "team join Wolves"), "you are not invited to Wolves"));
        server.run(ada, "team invite Ben");
        assertTrue(saw(server.seen(ben), "Ada invited you to [wlf] Wolves. it expires in 120s."));
        // With no name given, join accepts the pending invite.
        assertTrue(saw(server.run(ben, "team join"), "you joined [wlf] Wolves."));
        assertTrue(saw(server.seen(ada), "Ben joined the team."));

        server.run(ben, "team");
        String menu = server.menu(ben);
        assertTrue(menu.contains("Menu \"team wolves (1/1)\""), menu);
        // Slot 4 shows the team banner with owner, level and XP; a new team starts at level 1 with
        // 0 of 100 XP.
        assertTrue(menu.contains("4: WHITE_BANNER x1 \"[wlf] Wolves\" [owner: Ada / level: 1 (0/100 xp)"), menu);
        assertTrue(menu.contains("PLAYER_HEAD x1 \"Ada") && menu.contains("role: owner"), menu);
        assertTrue(menu.contains("53: RED_BED"), menu);
        // "2/5" means two members against a cap of five.
        assertTrue(saw(server.console("team info Wolves"), "owner: Ada  members: 2/5 (2 online)"));
        assertTrue(saw(server.console("team info Nobody"), "no team or player named Nobody"));
    }

    @Test
    void rolesDecideWhoMayKickPromoteDemoteAndTransfer() {
        Player cal = join("Cal");
        Player dee = join("Dee");
        Player eli = join("Eli");
        Team team = team("Bears", "BRS", cal, dee, eli);
        assertEquals(3, team.size());
        // A plain member has no right to kick.
        assertTrue(saw(server.run(dee, "team kick Eli"), "your role may not kick in this team"));
        assertTrue(saw(server.run(cal, "team promote Dee"), "Dee is now admin (by Cal)"));
        assertTrue(saw(server.run(cal, "team promote Dee"), "Dee can't be promoted further"));
        assertTrue(saw(server.run(dee, "team demote Cal"), "you can't manage Cal"));
        // An admin cannot raise another member to admin, which would make them equals.
        assertTrue(saw(server.run(dee, "team promote Eli"), "you can't manage Eli"), "an admin can't make an equal");
        // An admin can kick a plain member.
        assertTrue(saw(server.run(dee, "team kick Eli"), "Eli was kicked by Dee"));
        assertTrue(saw(server.seen(eli), "you were kicked from Bears by Dee"));
        assertNull(TeamsModule.instance().team(eli.getUniqueId()));

        assertTrue(saw(server.run(cal, "team leave"), "the owner can't leave"));
        assertTrue(saw(server.run(cal, "team transfer Dee"), "make Dee the owner? repeat with confirm"));
        assertEquals(TeamRole.OWNER, team.member(cal.getUniqueId()).role(), "nothing changes before the confirm");
        assertTrue(saw(server.run(cal, "team transfer dee confirm"), "Dee now owns the team (given by Cal)"));
        assertEquals(TeamRole.OWNER, team.member(dee.getUniqueId()).role());
        // The old owner steps down to admin and so is allowed to leave afterwards.
        assertEquals(TeamRole.ADMIN, team.member(cal.getUniqueId()).role());
        // The first leave only asks; the confirm on the next line completes it.
        server.run(cal, "team leave");
        assertTrue(saw(server.run(cal, "team leave confirm"), "you left Bears"));
        assertEquals(1, team.size());
    }

    @Test
    void disbandAsksFirstAndRefundsTheBankToTheOwner() {
        Player fay = join("Fay");
        Player gus = join("Gus");
        team("Foxes", "FOX", fay, gus);
        assertTrue(saw(server.run(gus, "team disband"), "only the team owner may do that"));
        // "2k" is read as 2,000.
        server.run(fay, "team bank deposit 2k");
        assertTrue(saw(server.run(gus, "team bank withdraw 50"), "your role may not withdraw"));
        double before = server.balance(fay);
        assertTrue(saw(server.run(fay, "team disband"), "disband Foxes for good?"));
        assertNotNull(team("Foxes"));
        assertTrue(saw(server.run(fay, "team disband confirm"), "your team Foxes was disbanded by Fay"));
        assertNull(team("Foxes"));
        // Disbanding hands the 2,000 in the bank back to the owner.
        assertEquals(before + 2_000, server.balance(fay));
        assertTrue(saw(server.seen(gus), "your team Foxes was disbanded by Fay"));
    }

    @Test
    void bankTakesDepositsAndWithdrawalsWithinWhatIsThere() {
        Player hal = join("Hal");
        Team team = team("Owls", "OWL", hal);
        // "1.5k" is read as 1,500.
        assertTrue(saw(server.run(hal, "team bank deposit 1.5k"), "Hal put $1,500 in the bank. now $1,500."));
        // A withdrawal larger than the bank holds is refused; "team withdraw" works without
        // "bank".
        assertTrue(saw(server.run(hal, "team withdraw 2000"), "the bank holds only $1,500"));
        assertTrue(saw(server.run(hal, "team bank withdraw abc"), "usage: /team bank deposit|withdraw"));
        // "w" is accepted as short for withdraw. The bank ends at 1,500 − 500 = 1,000, and Hal has
        // paid 1,000 net.
        server.run(hal, "team bank w 500");
        assertEquals(1_000, team.bank());
        assertTrue(saw(server.run(hal, "team bank"), "team bank of Owls: $1,000"));
        assertEquals(10_100 - 1_000 - 1_000, server.balance(hal));
    }

    @Test
    void renameAndRetagCheckTheNewNameAndTag() {
        Player ivy = join("Ivy");
        Player jon = join("Jon");
        team("Hawks", "HWK", ivy);
        team("Crows", "CRW", jon);
        // A rename to a taken name is refused and costs nothing.
        assertTrue(saw(server.run(ivy, "team rename Crows"), "a team named Crows already exists"));
        assertTrue(saw(server.run(ivy, "team rename Falcons"), "Ivy renamed the team from Hawks to Falcons"));
        assertNotNull(team("Falcons"));
        assertNull(team("Hawks"));
        assertTrue(saw(server.run(ivy, "team retag CRW"), "the tag CRW is taken"));
        assertTrue(saw(server.run(ivy, "team retag <b>AB"), "tags may hold letters and digits only"));
        assertTrue(saw(server.run(ivy, "team retag FAL"), "Ivy changed the tag to [fal]"));
        // Only the successful changes are charged: 1,000 to create, 500 to rename and 250 to
        // retag.
        assertEquals(10_100 - 1_000 - 500 - 250, server.balance(ivy));
    }

    @Test
    void homeTeleportsMembersAfterTheWarmUp() {
        Player kim = join("Kim");
        team("Moles", "MOL", kim);
        assertTrue(saw(server.run(kim, "team home"), "your team has no home"));
        server.walk(kim, 40.5, 40.5);
        assertTrue(saw(server.run(kim, "team sethome"), "Kim set the team home."));
        server.walk(kim, 0.5, 0.5);
        // The teleport waits for a warm-up; the 70 ticks on the next line are enough for it to
        // finish.
        assertTrue(saw(server.run(kim, "team home"), "teleporting to the home of Moles"));
        server.tick(70);
        assertEquals(40.5, kim.getLocation().getX());
        assertTrue(saw(server.seen(kim), "welcome to the home of Moles."));
        server.run(kim, "team delhome");
        assertNull(team("Moles").home());
    }

    @Test
    void teamAndAllyChatReachOnlyTheirMembers() {
        Player lea = join("Lea");
        Player max = join("Max");
        Player ned = join("Ned");
        Player oli = join("Oli");
        team("Seals", "SEA", lea, max);
        team("Otters", "OTT", ned);
        assertTrue(saw(server.run(lea, "team ac hi"), "your team has no allies"));

        // A single "!" prefix sends the message to team chat only.
        server.chat(lea, "!plan at dawn");
        assertTrue(saw(server.seen(max), "[team] ★ Lea: plan at dawn"));
        assertFalse(saw(server.seen(oli), "plan at dawn"));
        // "team chat" switches plain chat to the team channel, so no prefix is needed after it.
        assertTrue(saw(server.run(max, "team chat"), "your chat now goes to your team"));
        server.chat(max, "quiet words");
        assertTrue(saw(server.seen(lea), "[team] Max: quiet words"));
        assertFalse(saw(server.seen(oli), "quiet words"));

        assertTrue(saw(server.run(lea, "team ally Seals"), "you can't ally with your own team"));
        server.run(lea, "team ally Otters");
        assertTrue(saw(server.seen(ned), "Seals asks for an alliance"));
        assertTrue(saw(server.run(ned, "team ally accept Seals"), "you are now allied with Seals"));
        assertTrue(TeamsModule.allied(max.getUniqueId(), ned.getUniqueId()));
        // A "!!" prefix sends to ally chat, which reaches allied teams but not outsiders.
        server.chat(lea, "!!together");
        assertTrue(saw(server.seen(ned), "[ally] [sea] Lea: together"));
        assertFalse(saw(server.seen(oli), "together"));
        Player pia = join("Pia");
        team("Newts", "NWT", pia);
        assertTrue(saw(server.run(pia, "team ally Seals"), "alliance request sent"));
        // Seals already has Otters as an ally, and the limit of 1 blocks the second alliance.
        assertTrue(saw(server.run(lea, "team ally accept Newts"), "your team may have no more than 1 allies"));
    }

    @Test
    void listMenuSortsAndOpensATeamWithABackButton() {
        Player quinn = join("Quinn");
        team("Zebras", "ZEB", quinn);
        // An unknown sort word falls back to sorting by level.
        server.run(quinn, "team top nonsense");
        String menu = server.menu(quinn);
        assertTrue(menu.contains("Menu \"teams by level"), menu);
        assertTrue(menu.contains("4: HOPPER x1 \"sorted by level\" [click to sort by kills]"), menu);
        // The hopper in slot 4 switches the sort to kills.
        server.click(quinn, 4, ClickType.LEFT);
        assertTrue(server.menu(quinn).contains("Menu \"teams by kills"), server.menu(quinn));
        // Slot 10 opens the first listed team; the arrow in slot 45 goes back to the list and
        // keeps the kills sort.
        server.click(quinn, 10, ClickType.LEFT);
        menu = server.menu(quinn);
        assertTrue(menu.contains("45: ARROW x1 \"« back to the list\""), menu);
        server.click(quinn, 45, ClickType.LEFT);
        assertTrue(server.menu(quinn).contains("Menu \"teams by kills"), server.menu(quinn));
    }

    @Test
    void teammatesCannotHurtEachOtherAndKillsOfOthersScoreOncePerVictim() {
        Player ray = join("Ray");
        Player sam = join("Sam");
        Player tia = join("Tia");
        Team team = team("Sharks", "SHK", ray, sam);
        // A hit on a teammate is cancelled, so Sam keeps full health of 20.
        server.host.players.attack(ray, sam);
        assertEquals(20, sam.getHealth());
        assertTrue(saw(server.seen(ray), "you can't hurt your teammate Sam"));

        // Attacks until Tia dies, with a limit of 20 hits so the loop always ends.
        for (int i = 0; i < 20 && !tia.isDead(); i++) server.host.players.attack(ray, tia);
        server.tick(1);
        assertEquals(1, team.kills());
        // A scored kill gives the team 10 XP.
        assertEquals(10, team.xp());
        assertTrue(saw(server.seen(ray), "+10 team xp for Sharks"));
        server.host.players.respawn(tia);
        for (int i = 0; i < 20 && !tia.isDead(); i++) server.host.players.attack(ray, tia);
        server.tick(1);
        assertEquals(1, team.kills(), "the same victim again within the cooldown scores nothing");
    }

    @Test
    void onlineMinutesLevelsAndBankInterest() {
        Player uma = join("Uma");
        Player vic = join("Vic");
        Team team = team("Lions", "LIO", uma, vic);
        // 1,200 ticks are one minute at 20 ticks a second, and with two members online that gives
        // 2 XP.
        server.tick(1200);
        assertEquals(2, team.xp(), "one XP a minute for each online member");
        // 2 + 98 = 100 XP, which reaches level 2 and is announced to members.
        assertTrue(saw(server.console("team admin addxp Lions 98"), "Lions: level 2, 100 xp"));
        assertTrue(saw(server.seen(vic), "your team reached level ii!"));
        assertTrue(saw(server.console("team admin setbank Lions 10000"), "bank $10,000"));
        assertTrue(saw(server.console("team admin setlevel Lions x"), "usage: /team admin"));
        // 72,000 ticks are an hour. One 0.5% payment on 10,000 adds 50, bringing the bank to
        // 10,050.
        server.tick(72_000);
        assertEquals(10_050, team.bank(), 0.001);
        assertTrue(saw(server.seen(uma), "the bank earned $50 interest (0.5%)."));
    }

    @Test
    void adminReloadReadsTeamsYml() throws Exception {
        Player wes = join("Wes");
        Path file = dir.resolve("plugins/NorsaRia/modules/teams.yml");
        String shipped = Files.readString(file);
        // Swaps the tag pattern for letters-only, so a reload is the only way "FX1" could be
        // rejected.
        Files.writeString(file, shipped.replace("\"^[A-Za-z0-9]+$\"", "\"^[A-Z]+$\""));
        try {
            assertTrue(saw(server.console("team admin reload"), "teams reloaded from modules/teams.yml."));
            assertTrue(saw(server.run(wes, "team create Foxes FX1"), "tags may hold letters and digits only."));
        } finally {
            // Puts the shipped file back and reloads, so later tests use the normal tag rule.
            Files.writeString(file, shipped);
            server.console("team admin reload");
        }
    }
}
