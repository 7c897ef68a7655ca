/*
 * Runs the claims module on a shared test server, each test working at its own far-apart
 * coordinates. Helpers put players at block centres at height 65 over ground at 64, run commands
 * and join the replies into one string, and claim the default 11 x 11 square. Expected numbers
 * follow from a start of 300 claim blocks: each claim's area comes out of that pool, and bought,
 * given or taken blocks change it. Tests that change the live config set it back in finally
 * blocks.
 */
package com.norsaria.modules.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Stand;

/** /claim, /trust and /claimadmin, the claim tool, the menus, claim blocks and the protection of claims. */
class ClaimsTest extends ServerTest {

    @BeforeAll
    static void setUp() {
        // Every denial is told, however quickly they follow each other.
        module().config().set("protection.deny-message-cooldown-ms", 0);
    }

    static ClaimsModule module() {
        return server.plugin().modules().get(ClaimsModule.class);
    }

    static World world() {
        return server.host.worlds.main();
    }

    /**
     * The block at height 64 under a player placed by put; tests click, break or explode it as
     * ground.
     */
    static Block ground(int x, int z) {
        return world().getBlockAt(x, 64, z);
    }

    static void put(Player player, int x, int z) {
        // Adding 0.5 centres the player in the block; two ticks then pass before returning.
        player.teleport(new Location(world(), x + 0.5, 65, z + 0.5));
        server.tick(2);
    }

    static void walk(Player player, int x, int z) {
        server.walk(player, x + 0.5, z + 0.5);
    }

    /**
     * Joins every reply of the command into one string for contains checks.
     */
    static String run(Player player, String line) {
        return String.join("\n", server.run(player, line));
    }

    static String seen(Player player) {
        return String.join("\n", server.seen(player));
    }

    /** Stands there and claims the default radius (an 11 x 11 square). */
    static Claim claim(Player owner, int x, int z) {
        put(owner, x, z);
        String said = run(owner, "claim");
        assertTrue(said.contains("claimed"), said);
        // Returns the claim found at the spot the owner stood on.
        return module().getClaim(new Location(world(), x, 65, z));
    }

    @Test
    void claimByRadiusOrChunkChecksTheRangeOverlapsAndBlocks() {
        Player ann = server.joinEmpty("Ann");
        // Radius 5 around 1000 gives 995 to 1005 on both axes, so 11 x 11 = 121 blocks and 300 -
        // 121 = 179 left.
        Claim first = claim(ann, 1000, 1000);
        assertEquals(List.of(995, 995, 1005, 1005), List.of(first.minX(), first.minZ(), first.maxX(), first.maxZ()));
        assertTrue(seen(ann).contains("claimed Claim 1: 11x11 (121 blocks), 179 blocks left."), seen(ann));

        // The radius must lie between 2 and 25. Radius 5 here would overlap Claim 1, and radius 2
        // gives 5 x 5 = 25, below the 100 minimum. Radius 10 gives 21 x 21 = 441 against 179 free,
        // 262 short.
        assertTrue(run(ann, "claim 100").contains("the radius must be from 2 to 25"));
        assertTrue(run(ann, "claim 5").contains("that overlaps Claim 1 of Ann"));
        put(ann, 1100, 1100);
        assertTrue(run(ann, "claim 2").contains("a claim needs at least 100 blocks (this has 25)"));
        assertTrue(run(ann, "claim 10").contains("you need 441 claim blocks but have 179 free (262 short)"));
        // A chunk claim takes the 16 x 16 chunk the player is in, which for 1100 runs from 1088 to
        // 1103. The 100 given blocks make 400, and 400 - 121 - 256 = 23 left.
        assertTrue(run(ann, "claim chunk").contains("you need 256 claim blocks"));
        server.console("claimadmin giveblocks Ann 100");
        assertTrue(run(ann, "claim chunk").contains("claimed Claim 2: 16x16 (256 blocks), 23 blocks left."));
        Claim chunk = module().getClaim(new Location(world(), 1100, 65, 1100));
        assertEquals(List.of(1088, 1088, 1103, 1103), List.of(chunk.minX(), chunk.minZ(), chunk.maxX(), chunk.maxZ()));
        assertTrue(run(ann, "claim nonsense").contains("unknown subcommand"));
    }

    @Test
    void toolCornersMakeAClaimAndACornerClickResizesIt() {
        Player bob = server.joinEmpty("Bob");
        put(bob, 2005, 1990);
        // A second request is refused once Bob holds the tool, a golden shovel.
        assertTrue(run(bob, "claim tool").contains("here is your claim tool"));
        assertTrue(run(bob, "claim tool").contains("you already have a claim tool"));
        assertEquals(Material.GOLDEN_SHOVEL, bob.getInventory().getItemInMainHand().getType());

        // Two right-clicks on the ground set opposite corners: x 2000..2010 and z 2000..2012 give
        // 11 x 13 = 143 blocks.
        server.host.worlds.use(bob, ground(2000, 2000));
        server.host.worlds.use(bob, ground(2010, 2012));
        assertTrue(seen(bob).contains("claimed Claim 1: 11x13 (143 blocks)"), seen(bob));
        // Clicking an existing corner starts a resize, and the next click moves that corner to x
        // 2015, making 16 x 13 = 208.
        server.host.worlds.use(bob, ground(2010, 2012));
        assertTrue(seen(bob).contains("resizing Claim 1"));
        server.host.worlds.use(bob, ground(2015, 2012));
        Claim claim = module().getClaim(new Location(world(), 2015, 65, 2012));
        assertNotNull(claim);
        assertEquals(16 * 13, claim.area());

        // Using the tool with no block in reach answers that the target is too far away.
        server.host.players.useItem(bob);
        assertTrue(seen(bob).endsWith("that is too far away."), seen(bob));

        // Left-clicking inside the claim shows its info with the new size.
        server.host.worlds.hit(bob, ground(2003, 2003));
        assertTrue(seen(bob).contains("Claim 1 of Bob: 16x13 (#"), seen(bob));
        // Copying the tool into slot 3 and switching to it shows the block balance on the action
        // bar: 300 - 208 = 92 free.
        bob.getInventory().setItem(3, bob.getInventory().getItemInMainHand());
        server.host.items.hold(bob, 3);
        assertTrue(seen(bob).contains("[Bob actionbar] claim blocks: 92 free (208 used of 300)"), seen(bob));

        // A pending first corner is cleared by a sneaking right-click.
        server.host.worlds.use(bob, ground(2100, 2100));
        // Setting the sneaking prop makes the next right-click a sneaking one.
        Stand.of(bob).props().put("sneaking", true);
        server.host.worlds.use(bob, ground(2100, 2100));
        assertTrue(seen(bob).endsWith("selection cleared."), seen(bob));
    }

    @Test
    void abandonAsksFirstAndGivesBackTheConfiguredShare() {
        Player cal = server.joinEmpty("Cal");
        claim(cal, 3000, 3000);
        // Abandon opens a confirmation menu: slot 15 declines and keeps the claim, slot 11
        // confirms.
        run(cal, "claim abandon");
        assertTrue(server.menu(cal).contains("abandon Claim 1?"), server.menu(cal));
        server.click(cal, 15, ClickType.LEFT);
        assertNotNull(module().getClaim(new Location(world(), 3000, 65, 3000)));

        // With a return ratio of 0.5, abandoning the 121-block claim loses 61 blocks, leaving 300
        // - 61 = 239 free. The ratio goes back to 1.0 afterwards.
        module().config().set("claim-blocks.abandon-return-ratio", 0.5);
        try {
            run(cal, "claim abandon");
            assertTrue(String.join("\n", server.click(cal, 11, ClickType.LEFT))
                    .contains("abandoned Claim 1; lost 61 blocks, 239 free."));
        } finally {
            module().config().set("claim-blocks.abandon-return-ratio", 1.0);
        }
        assertNull(module().getClaim(new Location(world(), 3000, 65, 3000)));
        assertTrue(run(cal, "claim abandon").contains("you are not standing in a claim"));

        // abandonall confirms in the same slot 11 and reports the number of claims removed.
        claim(cal, 3050, 3000);
        run(cal, "claim abandonall");
        assertTrue(String.join("\n", server.click(cal, 11, ClickType.LEFT)).contains("abandoned 1 claims"));
        assertTrue(run(cal, "claim abandonall").contains("you have no claims"));
    }

    @Test
    void trustLevelsDecideWhatOthersMayDo() {
        Player dan = server.joinEmpty("Dan");
        Player eve = server.joinEmpty("Eve");
        claim(dan, 4000, 4000);
        // Dan's chest and door inside the claim test the three lower levels. Without build trust
        // Eve can't break ground, without containers trust she can't open the chest, and without
        // access trust she can't use the door.
        Block chest = world().getBlockAt(4001, 65, 4001);
        server.host.worlds.place(dan, chest, Material.CHEST);
        assertEquals(Material.CHEST, chest.getType());
        put(eve, 4002, 4002);

        assertFalse(server.host.worlds.breakBlock(eve, ground(4003, 4003)));
        assertTrue(seen(eve).contains("you need build trust in Claim 1 from Dan"));
        server.host.worlds.use(eve, chest);
        assertTrue(server.menu(eve).startsWith("No menu open"));
        assertTrue(seen(eve).endsWith("you need containers trust in Claim 1 from Dan."));

        Block door = world().getBlockAt(4003, 65, 4001);
        server.host.worlds.place(dan, door, Material.OAK_DOOR);
        server.host.worlds.use(eve, door);
        assertTrue(seen(eve).endsWith("you need access trust in Claim 1 from Dan."));

        // An unknown level answers with the valid levels in order. Containers trust opens the
        // chest but still doesn't allow breaking; build trust does.
        assertTrue(run(dan, "trust Eve king").contains("levels: access, containers, build, manager"));
        assertTrue(run(dan, "trust Dan").contains("you can't trust yourself"));
        assertTrue(run(dan, "trust Eve containers").contains("trusted Eve in Claim 1 as containers"));
        assertTrue(seen(eve).contains("Dan trusted you in Claim 1 as containers"));
        server.host.worlds.use(eve, chest);
        assertFalse(server.menu(eve).startsWith("No menu open"), server.menu(eve));
        server.host.items.close(eve);
        assertFalse(server.host.worlds.breakBlock(eve, ground(4003, 4003)));

        run(dan, "trust Eve build");
        assertTrue(server.host.worlds.breakBlock(eve, ground(4003, 4003)));
        assertTrue(run(dan, "trustlist").contains("build (1): Eve"));

        // A second untrust is rejected, and Eve, no longer trusted, can't manage the claim.
        assertTrue(run(dan, "untrust Eve").contains("Eve is no longer trusted in Claim 1"));
        assertTrue(run(dan, "untrust Eve").contains("that player is not trusted here"));
        assertTrue(run(eve, "trustlist").contains("you can't manage this claim"));

        // public gives a trust level to everyone in Dan's one claim; untrust public takes it away
        // again.
        assertTrue(run(dan, "trust public containers").contains("everyone now has containers in 1 claim(s)"));
        server.host.worlds.use(eve, chest);
        assertFalse(server.menu(eve).startsWith("No menu open"));
        server.host.items.close(eve);
        run(dan, "untrust public");
        server.host.worlds.use(eve, chest);
        assertTrue(server.menu(eve).startsWith("No menu open"));
    }

    @Test
    void bansEjectPlayersAndKeepThemOut() {
        Player gus = server.joinEmpty("Gus");
        Player hal = server.joinEmpty("Hal");
        Claim claim = claim(gus, 5000, 5000);
        put(hal, 5001, 5001);

        // Banning moves Hal out of the claim within two ticks and tells him. Walking back in is
        // stopped at the border, so his x stays outside.
        assertTrue(run(gus, "claim ban Hal").contains("banned Hal from Claim 1"));
        server.tick(2);
        assertFalse(claim.contains(hal.getLocation()), hal.getLocation().toString());
        assertTrue(seen(hal).contains("Gus banned you from Claim 1"));
        assertTrue(run(gus, "claim ban Hal").contains("that player is already banned here"));

        Location outside = hal.getLocation();
        walk(hal, 5000, 5000);
        assertEquals(outside.getBlockX(), hal.getLocation().getBlockX());
        assertTrue(seen(hal).contains("you are banned from Claim 1"));

        // The ban list is a menu with a head for each banned player. After the unban Hal can walk
        // to the centre, and the owner can't ban himself.
        run(gus, "claim banlist");
        assertTrue(server.menu(gus).contains("\"Hal\""), server.menu(gus));
        assertTrue(run(gus, "claim unban Hal").contains("unbanned Hal from Claim 1"));
        walk(hal, 5000, 5000);
        assertTrue(claim.contains(hal.getLocation()));
        assertTrue(run(gus, "claim ban Gus").contains("you can't ban the owner or yourself"));
    }

    @Test
    void flagsGovernEntryPvpMobsExplosionsFireAndAnimals() {
        Player ivy = server.joinEmpty("Ivy");
        Player jon = server.joinEmpty("Jon");
        Claim claim = claim(ivy, 6000, 6000);
        put(jon, 6002, 6002);
        // In the flag menu, slot 14 toggles entry, 10 pvp and 12 mob spawning. Closing entry
        // ejects Jon, who is kept out until it opens again.
        run(ivy, "claim flags");
        assertTrue(server.menu(ivy).contains("entry: on"), server.menu(ivy));
        server.click(ivy, 14, ClickType.LEFT);
        server.tick(2);
        assertFalse(claim.contains(jon.getLocation()));
        assertTrue(seen(jon).contains("Claim 1 of Ivy was closed to visitors"));
        walk(jon, 6000, 6000);
        assertFalse(claim.contains(jon.getLocation()));
        server.click(ivy, 14, ClickType.LEFT);
        walk(jon, 6002, 6002);
        assertTrue(claim.contains(jon.getLocation()));

        // Both players have pvp on, yet Jon's hit leaves Ivy at full 20 health until the pvp flag
        // is switched.
        server.run(ivy, "pvp enable confirm");
        server.run(jon, "pvp enable confirm");
        server.host.players.attack(jon, ivy);
        assertEquals(20.0, ivy.getHealth());
        assertTrue(seen(jon).endsWith("pvp is off in Claim 1."), seen(jon));
        server.click(ivy, 10, ClickType.LEFT);
        server.host.players.attack(jon, ivy);
        assertTrue(ivy.getHealth() < 20.0);

        // A cow spawned inside the claim is protected from Jon, who is not trusted.
        Entity cow = world().spawnEntity(new Location(world(), 6003, 65, 6003), EntityType.COW,
                CreatureSpawnEvent.SpawnReason.CUSTOM);
        server.host.players.attack(jon, cow);
        assertTrue(seen(jon).endsWith("the animals of Claim 1 are protected."), seen(jon));

        // After the mob flag changes, a zombie spawning naturally is removed at once and can't be
        // looked up.
        server.click(ivy, 12, ClickType.LEFT);
        Entity zombie = world().spawnEntity(new Location(world(), 6004, 65, 6004), EntityType.ZOMBIE,
                CreatureSpawnEvent.SpawnReason.NATURAL);
        assertNull(server.host.players.getEntity(zombie.getUniqueId()));

        // The claim covers 5995..6005, so the block at 6005 is taken out of the explosion list and
        // the one at 6006, outside, stays.
        List<Block> blocks = new ArrayList<>(List.of(ground(6005, 6005), ground(6006, 6006)));
        server.host.events.call(new EntityExplodeEvent(cow, cow.getLocation(), blocks, 1f));
        assertEquals(List.of(ground(6006, 6006)), blocks);

        // Fire spreading to a block inside the claim is cancelled.
        BlockIgniteEvent fire = new BlockIgniteEvent(world().getBlockAt(6001, 65, 6001),
                BlockIgniteEvent.IgniteCause.SPREAD, null, null);
        assertTrue(server.host.events.call(fire).isCancelled());
    }

    @Test
    void greetingsFarewellsAndBorderMessagesShowOnTheWay() {
        Player kim = server.joinEmpty("Kim");
        Player lou = server.joinEmpty("Lou");
        claim(kim, 7000, 7000);
        assertTrue(run(kim, "claim greeting Hello traveller").contains("greeting set: Hello traveller"));
        run(kim, "claim farewell Safe travels");
        // Greetings over 64 characters are refused; 65 x's exceed the limit by one.
        assertTrue(run(kim, "claim greeting " + "x".repeat(65)).contains("at most 64 characters"));
        // Lou walks from 6990 to 6996, crossing the west edge at 6995, which shows the greeting as
        // a title and an entering notice. Walking back shows the farewell, with the leaving notice
        // last.
        put(lou, 6990, 7000);
        walk(lou, 6996, 7000);
        assertTrue(seen(lou).contains("[Lou title] Claim 1 | Hello traveller"), seen(lou));
        assertTrue(seen(lou).contains("[Lou actionbar] entering Claim 1 of Kim"));
        walk(lou, 6990, 7000);
        assertTrue(seen(lou).contains("[Lou actionbar] Safe travels"));
        assertTrue(seen(lou).endsWith("[Lou actionbar] leaving Claim 1 of Kim"), seen(lou));
    }

    @Test
    void claimBlocksAreBoughtThroughTheEconomy() {
        Player max = server.joinEmpty("Max");
        // Blocks cost $2 each against a $100 start. 10 blocks cost $20, leaving $80 and 300 + 10 =
        // 310 blocks. 1000 blocks would cost $2,000, and a non-whole count is refused.
        assertTrue(run(max, "claim buyblocks").contains("claim blocks cost $2 each; you have $100."));
        assertTrue(run(max, "claim buyblocks 10").contains("bought 10 claim blocks for $20; 310 free."));
        assertEquals(80.0, server.plugin().economy().balance(max.getUniqueId()));
        assertTrue(run(max, "claim buyblocks 1000").contains("1000 blocks cost $2,000; you can't afford that."));
        assertTrue(run(max, "claim buyblocks 2.5").contains("buy from 1 to 10000 blocks"));
        assertEquals(310, module().data(max.getUniqueId()).blocks);
        String blocks = run(max, "claim blocks");
        // With no claims, all 310 blocks are free, and the claim cap shows as 0/5.
        assertTrue(blocks.contains("total: 310, in use: 0, free: 310") && blocks.contains("claims: 0/5"), blocks);
    }

    @Test
    void blocksAccrueEachMinuteForPlayersWhoMove() {
        Player ned = server.joinEmpty("Ned");
        // 1200 ticks is one minute at 20 ticks a second. The first minute after arriving adds a
        // block, a minute without moving adds none, and moving again brings the accrual back.
        put(ned, 9000, 9000);
        server.tick(1200);
        assertEquals(301, module().data(ned.getUniqueId()).blocks);
        server.tick(1200);
        assertEquals(301, module().data(ned.getUniqueId()).blocks, "an idle player earns nothing");
        walk(ned, 9001, 9000);
        server.tick(1200);
        assertEquals(303, module().data(ned.getUniqueId()).blocks);
    }

    @Test
    void adminsChangeBlocksDeleteAndClaimForTheServer() {
        Player oli = server.joinEmpty("Oli");
        claim(oli, 10000, 10000);
        // The claim id is needed for the console subcommands that take a claim number.
        int id = module().getClaim(new Location(world(), 10000, 65, 10000)).id();
        // Taking 50 of 300 leaves 250, and 250 - 121 in use = 129 free. A negative count and an
        // unknown name are refused, and tp needs a player.
        assertTrue(String.join("\n", server.console("claimadmin takeblocks Oli 50"))
                .contains("Oli now has 250 claim blocks (129 free)"));
        assertTrue(seen(oli).contains("you now have 250 claim blocks (129 free)"));
        assertTrue(String.join("\n", server.console("claimadmin setblocks Oli -3")).contains("-3 is not a usable number"));
        assertTrue(String.join("\n", server.console("claimadmin blocks Nobody")).contains("Nobody has never played here"));
        assertTrue(String.join("\n", server.console("claimadmin info " + id)).contains("owner: Oli"));
        assertTrue(String.join("\n", server.console("claimadmin tp " + id)).contains("only players can use this command"));
        assertTrue(String.join("\n", server.console("claimadmin delete " + id)).contains("deleted Claim 1 #" + id + " of Oli"));
        assertNull(module().getClaim(new Location(world(), 10000, 65, 10000)));

        Player pam = server.op("Pam");
        server.tick(5);
        // Pam, an operator, turns admin claim mode on, so her next claim is an admin claim named
        // Admin claim 1.
        assertTrue(run(pam, "claimadmin adminclaim").contains("admin claim mode on"));
        put(pam, 10100, 10100);
        assertTrue(run(pam, "claim").contains("admin claim Admin claim 1 created: 11x11"));
        run(pam, "claimadmin adminclaim");
        Claim admin = module().getClaim(new Location(world(), 10100, 65, 10100));
        assertTrue(admin.isAdmin());
        // Oli can't break blocks in the admin claim, and he lacks the permission for claim ignore.
        put(oli, 10101, 10101);
        assertFalse(server.host.worlds.breakBlock(oli, ground(10102, 10102)));
        assertTrue(run(oli, "claim ignore").contains("you don't have permission"));

        // Even an operator can't build in Oli's claim until claimadmin ignore is on; the second
        // call turns it off again.
        claim(oli, 10200, 10200);
        put(pam, 10201, 10201);
        assertFalse(server.host.worlds.breakBlock(pam, ground(10202, 10202)));
        assertTrue(run(pam, "claimadmin ignore").contains("you now ignore claims"));
        assertTrue(server.host.worlds.breakBlock(pam, ground(10202, 10202)));
        run(pam, "claimadmin ignore");
        assertTrue(String.join("\n", server.console("claimadmin deleteall Oli")).contains("deleted 1 claims of Oli"));
    }

    @Test
    void renameExpandInfoAndTeleport() {
        Player quin = server.joinEmpty("Quin");
        Player rae = server.joinEmpty("Rae");
        Claim claim = claim(quin, 11000, 11000);
        // A name with '!' is refused. Expanding 2 east widens 11 to 13, so 13 x 11 = 143 and 300 -
        // 143 = 157 left; up is not a valid direction.
        assertTrue(run(quin, "claim rename Old Farm").contains("renamed to Old Farm"));
        assertTrue(run(quin, "claim rename bad!name").contains("names are 1 to 24"));
        assertTrue(run(quin, "claim expand 2 east").contains("Old Farm is now 13x11 (143 blocks), 157 blocks left."));
        assertTrue(run(quin, "claim expand 2 up").contains("usage: /claim expand"));
        String info = run(quin, "claim info");
        // Expanding east moved maxX from 11005 to 11007 while the other edges stayed.
        assertTrue(info.contains("from 10995, 10995 to 11007, 11005") && info.contains("your access: owner"), info);

        put(quin, 0, 0);
        // The underscore takes the place of the space in Old Farm, and 80 ticks pass before the
        // position is checked. Rae, not the owner, gets a not-found answer for the claim's id.
        run(quin, "claim tp Old_Farm");
        server.tick(80);
        assertTrue(claim.contains(quin.getLocation()), quin.getLocation().toString());
        assertTrue(run(rae, "claim tp #" + claim.id()).contains("no claim #" + claim.id() + " found"));
    }

    @Test
    void listAndManageMenusReachTrustBansTextsAndRename() {
        Player sam = server.joinEmpty("Sam");
        Player tia = server.joinEmpty("Tia");
        claim(sam, 12000, 12000);
        run(sam, "claim list");
        // The list shows each claim as a grass block; clicking one opens the manage menu, which
        // has a name tag at slot 13.
        assertTrue(server.menu(sam).contains("10: GRASS_BLOCK x1 \"Claim 1 #"), server.menu(sam));
        server.click(sam, 10, ClickType.LEFT);
        assertTrue(server.menu(sam).contains("13: NAME_TAG"), server.menu(sam));

        // Slot 11 opens trust, and slot 49 asks for a name in chat; the new player starts at
        // build. The next click at 10 leaves Tia at manager, and 53 sets public trust to access.
        server.click(sam, 11, ClickType.LEFT);
        assertTrue(String.join("\n", server.click(sam, 49, ClickType.LEFT)).contains("type the name of the player to trust"));
        assertTrue(String.join("\n", server.chat(sam, "Tia")).contains("trusted Tia in Claim 1 as build"));
        server.click(sam, 10, ClickType.LEFT);
        Claim claim = module().getClaim(new Location(world(), 12000, 65, 12000));
        assertEquals(TrustLevel.MANAGER, claim.explicitTrust(tia.getUniqueId()));
        server.click(sam, 53, ClickType.LEFT);
        assertEquals(TrustLevel.ACCESS, claim.publicTrust());

        // Slot 45 goes back to the manage menu, where a right-click on 13 sets the farewell and 14
        // renames, both through chat.
        server.click(sam, 45, ClickType.LEFT);
        server.click(sam, 13, ClickType.RIGHT);
        server.chat(sam, "Goodbye");
        assertEquals("Goodbye", claim.farewell());
        server.click(sam, 14, ClickType.LEFT);
        assertTrue(String.join("\n", server.chat(sam, "Hilltop")).contains("renamed to Hilltop"));
        assertTrue(server.menu(sam).contains("\"Hilltop #"), server.menu(sam));

        // Banning from the menu also removes Tia's trust.
        server.click(sam, 12, ClickType.LEFT);
        server.click(sam, 49, ClickType.LEFT);
        assertTrue(String.join("\n", server.chat(sam, "Tia")).contains("banned Tia from Hilltop"));
        assertTrue(claim.isBanned(tia.getUniqueId()));
        assertNull(claim.explicitTrust(tia.getUniqueId()), "a ban takes the trust away");
    }

    @Test
    void outlinesShowToTheViewerUntilTheyExpire() throws InterruptedException {
        Player xan = server.joinEmpty("Xan");
        claim(xan, 14000, 14000);
        // Outlines last one second here; after 1.1 seconds of real time and five ticks none
        // remain. The 15-second setting is restored in the finally block.
        module().config().set("visual.seconds", 1);
        try {
            assertTrue(run(xan, "claim show").contains("showing Claim 1"));
            assertTrue(outline(14000) > 0);
            Thread.sleep(1100);
            server.tick(5);
            assertEquals(0, outline(14000));
        } finally {
            module().config().set("visual.seconds", 15);
        }
    }

    /** Block displays shown around x (the edges of an 11 x 11 claim centred there). */
    static long outline(int x) {
        // Counts every block display whose x is within 5 of the centre, covering the 11 columns
        // from x - 5 to x + 5.
        return world().getEntitiesByClass(BlockDisplay.class).stream()
                .filter(d -> Math.abs(d.getLocation().getBlockX() - x) <= 5).count();
    }

    @Test
    void aClaimNotFullHeightDeepensAsItsOwnerBuildsDown() {
        Player yul = server.joinEmpty("Yul");
        // With full height off, the claim's lower edge starts at 60, five below the standing
        // height of 65. Placing stone at 58 lowers it to 53, five below that block.
        module().config().set("claim-shape.full-height", false);
        try {
            Claim claim = claim(yul, 15000, 15000);
            assertEquals(60, claim.minY());
            server.host.worlds.place(yul, world().getBlockAt(15001, 58, 15001), Material.STONE);
            assertEquals(53, claim.minY());
        } finally {
            module().config().set("claim-shape.full-height", true);
        }
    }

    @Test
    void claimsKeepOffRegionsAndAnswerOtherModules() {
        Player uma = server.joinEmpty("Uma");
        Player vik = server.joinEmpty("Vik");
        Player op = server.op("Wes");
        server.tick(5);
        // Wes marks a region from 13000 to 13010 on both axes. Uma at 13005, 13020 with radius 12
        // would cover x 12993..13017 and z 13008..13032, overlapping it.
        put(op, 13000, 13000);
        server.run(op, "rg pos1");
        put(op, 13010, 13010);
        server.run(op, "rg pos2");
        server.run(op, "rg create market");
        put(uma, 13005, 13020);
        assertTrue(run(uma, "claim 12").contains("that overlaps the protected region market"));

        Claim claim = claim(uma, 13100, 13100);
        Location inside = new Location(world(), 13100, 65, 13100);
        // claimAt gives the claim's name, or an empty string outside any claim. Inside, pvp is off
        // for a null player and only the owner may build; outside claims, placing blocks is
        // allowed.
        assertEquals("Claim 1", ClaimsModule.claimAt(inside));
        assertEquals("", ClaimsModule.claimAt(new Location(world(), 13200, 65, 13200)));
        assertFalse(module().isAllowed(inside, "pvp", null));
        assertTrue(module().canBuild(uma, inside));
        assertFalse(module().canBuild(vik, inside));
        assertTrue(module().isAllowed(new Location(world(), 13200, 65, 13200), "block-place", vik));
        assertEquals("uma", TestServer.plain(Text.plain(Text.parse("<claim_owner>", Placeholders.of(uma, Placeholders.Settings.defaults())))));
    }
}
