/*
 * Drives the tools module on a shared test server, one test per tool or command. Each test works
 * at its own spot, from x and z 1000 up to 1800, so block edits in the one main world don't reach
 * each other. A player joins empty-handed and usually gets a tool through the console's /tools
 * give. The test then breaks or uses blocks through the host's world helpers and checks four
 * things: the blocks, the chat lines the player saw, the held item's "uses" line and the shard
 * balance. The helpers below wrap these steps so each test reads as a story.
 */
package com.norsaria.modules.tools;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Stand;

/** The special tools at work on blocks, their uses and expiry, /tools, /toolshop and /shards. */
class ToolsTest extends ServerTest {

    /**
     * The main world, set once before any test runs and shared by all of them, which is why every
     * test keeps to its own coordinates.
     */
    static World world;

    @BeforeAll
    static void setUp() {
        world = server.host.worlds.main();
    }

    /** A player with an empty inventory standing at x 65 z, holding the tool the console gives (if any). */
    private static Player join(String name, double x, double z, String give) {
        Player player = server.joinEmpty(name);
        server.walk(player, x, z);
        // With a null tool nothing is given, so the shop and shard tests start with an empty
        // inventory. Otherwise the string is appended word for word, so "hammer 1 2" reaches the
        // console as "tools give Ham hammer 1 2".
        if (give != null) server.console("tools give " + name + " " + give);
        return player;
    }

    private static Block block(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    private static String hand(Player player) {
        // Reads the dump of what the player sees and keeps the first line that names the held
        // slot, such as "(slot 0)". When no line matches it returns "", so a contains check fails
        // with the dump as its message instead of throwing.
        return server.menu(player).lines().filter(l -> l.contains("(slot " + player.getInventory().getHeldItemSlot() + ")"))
                .findFirst().orElse("");
    }

    private static long shards(Player player) {
        // Reads the balance straight from the module's static store by UUID, without going through
        // /shards.
        return ToolsModule.shards(player.getUniqueId());
    }

    @Test
    void hammerBreaksTheSquareAroundTheBlockAndBreaksAfterItsLastUse() {
        Player ham = join("Ham", 1000.5, 1000.5, "hammer 1 2");
        // Lays a 3 by 3 stone floor at y 64, centred on the block that gets broken, so every
        // neighbour of the square is present.
        for (int x = 999; x <= 1001; x++) for (int z = 999; z <= 1001; z++) block(x, 64, z, Material.STONE);
        // The break helper returns whether the break went through; the whole square must then be
        // air, which the loop checks block by block.
        assertTrue(server.host.worlds.breakBlock(ham, world.getBlockAt(1000, 64, 1000)));
        for (int x = 999; x <= 1001; x++) for (int z = 999; z <= 1001; z++) {
            assertEquals(Material.AIR, world.getBlockAt(x, 64, z).getType(), x + " " + z);
        }
        // The uses line is read only after one tick has passed.
        server.tick(1);
        assertTrue(hand(ham).contains("uses: 1/500"), hand(ham));

        block(1000, 63, 999, Material.STONE);
        block(1000, 63, 1000, Material.STONE);
        // Sneaking is set through the test player's properties and cleared right after, so the
        // later breaks behave normally.
        Stand.of(ham).props().put("sneaking", true);
        server.host.worlds.breakBlock(ham, world.getBlockAt(1000, 63, 1000));
        Stand.of(ham).props().put("sneaking", false);
        assertEquals(Material.STONE, world.getBlockAt(1000, 63, 999).getType(), "sneaking breaks one block");
        server.host.worlds.breakBlock(ham, world.getBlockAt(1000, 62, 1000));
        // Nothing is placed at y 62, so the test relies on the world's own dirt there; dirt at a
        // neighbour must survive a hammer break.
        assertEquals(Material.DIRT, world.getBlockAt(1001, 62, 1000).getType(), "dirt is not a pickaxe block");

        block(1001, 63, 999, Material.STONE);
        // The next break in the same stone layer is expected to use up the hammer. The item then
        // disappears, which shows up as no diamond pickaxe left, since a hammer is a diamond
        // pickaxe.
        server.host.worlds.breakBlock(ham, world.getBlockAt(1000, 63, 999));
        server.tick(1);
        assertTrue(saw(server.seen(ham), "your hammer has no uses left and broke."));
        assertEquals(0, server.count(ham, Material.DIAMOND_PICKAXE));
    }

    @Test
    void treecapitatorFellsATreeWithLeavesButNotABareTrunk() {
        // The player stands two blocks off the trunk on z. The tree is a four-log column from y 65
        // to 68, a side log at 1101,69 and four leaf blocks, one of them at 1101,70 above the side
        // log.
        Player axe = join("Axe", 1100.5, 1098.5, "treecapitator");
        for (int y = 65; y <= 68; y++) block(1100, y, 1100, Material.OAK_LOG);
        block(1101, 69, 1100, Material.OAK_LOG);
        for (int[] l : new int[][] {{1099, 68, 1100}, {1100, 69, 1100}, {1101, 70, 1100}, {1100, 68, 1101}}) {
            block(l[0], l[1], l[2], Material.OAK_LEAVES);
        }
        server.host.worlds.breakBlock(axe, world.getBlockAt(1100, 65, 1100));
        // Felling is checked only after five ticks.
        server.tick(5);
        // The loop runs through y 69, which holds leaves rather than a log, so it also covers the
        // leaf on top of the column.
        for (int y = 66; y <= 69; y++) assertEquals(Material.AIR, world.getBlockAt(1100, y, 1100).getType(), "y " + y);
        assertEquals(Material.AIR, world.getBlockAt(1101, 69, 1100).getType());
        assertEquals(Material.AIR, world.getBlockAt(1101, 70, 1100).getType(), "leaves come down too");
        // One felled tree counts as one use, so 199 of 200 are left.
        assertTrue(hand(axe).contains("uses: 199/200"), hand(axe));

        for (int y = 65; y <= 67; y++) block(1105, y, 1100, Material.OAK_LOG);
        server.host.worlds.breakBlock(axe, world.getBlockAt(1105, 65, 1100));
        server.tick(5);
        // The second trunk has three logs and no leaves, so it must stay standing above the broken
        // base.
        assertEquals(Material.OAK_LOG, world.getBlockAt(1105, 66, 1100).getType(), "a trunk without leaves is no tree");
    }

    @Test
    void harvesterHoeReapsRipeCropsAroundAndReplantsThem() {
        Player hoe = join("Hoe", 1200.5, 1198.5, "harvester");
        // Four farmland blocks run along x 1199 to 1202. The first three carry ripe wheat at age 7
        // and the last carries wheat at age 3, so one click tests both reach and ripeness.
        for (int x = 1199; x <= 1202; x++) {
            block(x, 64, 1200, Material.FARMLAND);
            world.getBlockAt(x, 65, 1200).setBlockData(Bukkit.createBlockData(x < 1202 ? "wheat[age=7]" : "wheat[age=3]"));
        }
        // Using the hoe on the middle farmland at 1200 reaches 1199 and 1201 as well. So three
        // ripe crops are harvested, and the one at 1202 is checked as left unripe.
        server.host.worlds.use(hoe, world.getBlockAt(1200, 64, 1200));
        assertTrue(saw(server.seen(hoe), "harvested 3 crops"));
        assertEquals(0, ((Ageable) world.getBlockAt(1199, 65, 1200).getBlockData()).getAge(), "replanted");
        assertEquals(3, ((Ageable) world.getBlockAt(1202, 65, 1200).getBlockData()).getAge(), "unripe is left");
        // At least three wheat, since the count of drops per crop is not fixed.
        assertTrue(server.count(hoe, Material.WHEAT) >= 3);
        assertTrue(hand(hoe).contains("uses: 299/300"), hand(hoe));
    }

    @Test
    void sellWandSellsWhatAChestHolds() {
        Player seller = join("Seller", 1300.5, 1300.5, "sell-wand");
        Block chest = block(1301, 65, 1300, Material.CHEST);
        ((Container) chest.getState()).getInventory().addItem(new ItemStack(Material.WHEAT, 20), new ItemStack(Material.FEATHER, 3));
        double before = server.plugin().economy().balance(seller.getUniqueId());
        server.host.worlds.use(seller, chest);
        // Twenty wheat sell for $10, so wheat is worth $0.50 each. One sale costs one use, leaving
        // 99 of a fresh wand's 100.
        assertTrue(saw(server.seen(seller), "sold 20 items for $10. (99 uses left)"));
        assertEquals(before + 10, server.plugin().economy().balance(seller.getUniqueId()));
        assertEquals(3, ((Container) chest.getState()).getInventory().getItem(1).getAmount(), "unpriced feathers stay");

        Player other = join("Other", 1300.5, 1302.5, "sell-wand");
        // The second wand finds only the unpriced feathers, so nothing is sold and no use is
        // spent.
        server.host.worlds.use(other, chest);
        assertTrue(saw(server.seen(other), "nothing in there can be sold"));
        assertTrue(hand(other).contains("uses: 100/100"), "an empty sale costs no use");
    }

    @Test
    void toolShopSellsForShardsOrMoneyAfterAConfirmation() {
        Player buyer = join("Buyer", 1400.5, 1400.5, null);
        server.console("shards give Buyer 200");
        server.plugin().economy().deposit(buyer.getUniqueId(), 20_000);
        server.run(buyer, "toolshop");
        // The balance reads $20,100 after a deposit of 20,000, so the player started with $100.
        assertTrue(server.menu(buyer).contains("4: AMETHYST_SHARD x1 \"your balance\" [shards: 200 / money: $20,100]"), server.menu(buyer));
        assertTrue(saw(server.click(buyer, 12, ClickType.RIGHT), "this tool can't be bought with money"));
        // A left click on the hammer's slot only opens the confirm menu; the shard check below
        // shows nothing is paid yet.
        server.click(buyer, 10, ClickType.LEFT);
        assertTrue(server.menu(buyer).contains("Menu \"confirm purchase\""), server.menu(buyer));
        assertEquals(200, shards(buyer), "nothing is paid before the confirmation");
        // The hammer costs 150 shards, so 200 − 150 leaves 50, and the second try at 157 fails for
        // that reason.
        assertTrue(saw(server.click(buyer, 11, ClickType.LEFT), "you bought hammer for 150 shards."));
        assertEquals(50, shards(buyer));
        assertEquals(1, server.count(buyer, Material.DIAMOND_PICKAXE));

        server.run(buyer, "toolshop");
        assertTrue(saw(server.click(buyer, 10, ClickType.LEFT), "you need 150 shards but have 50."));
        // A right click takes the money path. The click at 12 then completes the purchase, and
        // 20,100 − 10,000 leaves the 10,100 checked below along with one diamond hoe.
        server.click(buyer, 13, ClickType.RIGHT);
        server.click(buyer, 12, ClickType.LEFT);
        assertEquals(10_100, server.plugin().economy().balance(buyer.getUniqueId()));
        assertEquals(1, server.count(buyer, Material.DIAMOND_HOE));
    }

    @Test
    void shardsArePaidLookedUpAndSetByAdmins() {
        Player pam = join("Pam", 1500.5, 1500.5, null);
        Player rod = join("Rod", 1500.5, 1502.5, null);
        assertTrue(saw(server.run(pam, "shards pay Rod 5"), "you need 5 shards but have 0."));
        server.console("shards set Pam 30");
        assertTrue(saw(server.run(pam, "shards pay Pam 5"), "you can't pay yourself"));
        // Shard amounts must be whole numbers, so 2.5 is refused before any balance is checked.
        assertTrue(saw(server.run(pam, "shards pay Rod 2.5"), "2.5 is not a valid number here"));
        assertTrue(saw(server.run(pam, "shards pay Rod 10"), "you paid 10 shards to Rod."));
        assertTrue(saw(server.seen(rod), "you received 10 shards from Pam."));
        // Pam had 30 and paid 10, so she has 20; Rod now holds 10.
        assertTrue(saw(server.run(rod, "shards Pam"), "Pam has 20 shards."));
        assertTrue(saw(server.run(rod, "shards give Pam 5"), "you don't have permission"));
        // Rod has only 10, yet taking 50 leaves him at 0 rather than below it.
        assertTrue(saw(server.console("shards take Rod 50"), "Rod now has 0 shards."));
        assertTrue(saw(server.run(rod, "shards top"), "Pam - 20"));
        // The lookup of a player who never joined is answered later, so the test waits for the
        // line instead of reading the command's direct output.
        server.run(rod, "shards Zed");
        assertTrue(server.await(rod, "Zed has never played here."));
    }

    @Test
    void shardsAreEarnedForKillsOnceAVictimAndForActivePlay() {
        Player kat = join("Kat", 1600.5, 1600.5, null);
        Player lou = join("Lou", 1601.5, 1600.5, null);
        // Both players go through the console's pvp remove first, so the attacks below can end in
        // a kill.
        server.console("pvp remove Kat");
        server.console("pvp remove Lou");
        kat.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        // Attacks repeat up to five times and stop as soon as Lou dies, so the test doesn't depend
        // on how many hits a kill takes.
        for (int i = 0; i < 5 && !lou.isDead(); i++) server.host.players.attack(kat, lou);
        assertTrue(saw(server.seen(kat), "+2 shards for killing Lou."));
        server.host.players.respawn(lou);
        server.walk(lou, 1601.5, 1600.5);
        // A second kill of the same victim right away leaves Kat at 2, the pay of the first kill
        // only.
        for (int i = 0; i < 5 && !lou.isDead(); i++) server.host.players.attack(kat, lou);
        assertEquals(2, shards(kat), "the same victim again within the cooldown pays nothing");
        server.host.players.respawn(lou);

        // Lou is flagged as AFK through metadata, so Lou earns nothing during the play period.
        lou.setMetadata("afk", new FixedMetadataValue(server.plugin(), true));
        for (int minute = 0; minute < 30; minute++) {
            // Kat walks back and forth between x 1600.5 and 1602.5, since minute % 2 * 2 gives 0
            // or 2 each minute. Each step is followed by 1200 ticks, which is 60 seconds at 20
            // ticks a second, so the 30 rounds span 30 minutes of activity.
            server.walk(kat, 1600.5 + minute % 2 * 2, 1600.5);
            server.tick(1200);
        }
        assertTrue(saw(server.seen(kat), "+5 shards for 30 minutes of play."));
        // The total is 2 shards from the kill plus 5 from the play period.
        assertEquals(7, shards(kat));
        assertEquals(0, shards(lou), "an AFK player earns nothing");
    }

    @Test
    void anExpiredToolCrumblesWhenHeld() {
        Player old = join("Old", 1700.5, 1700.5, "hammer");
        ItemStack hammer = old.getInventory().getItem(0);
        assertFalse(ToolsModule.isExpiredTool(hammer));
        ItemMeta meta = hammer.getItemMeta();
        // Writes an expiry time of 1 under the plugin's tool_expires key, which isExpiredTool then
        // reports as expired.
        meta.getPersistentDataContainer().set(server.plugin().key("tool_expires"), PersistentDataType.LONG, 1L);
        hammer.setItemMeta(meta);
        // The hammer moves to slot 1 and slot 0 is emptied, so switching the held slot to 1 is
        // what triggers the check.
        old.getInventory().setItem(1, hammer);
        old.getInventory().setItem(0, null);
        assertTrue(ToolsModule.isExpiredTool(hammer));
        server.host.items.hold(old, 1);
        assertTrue(saw(server.seen(old), "your hammer has expired and crumbled away."));
        assertEquals(0, server.count(old, Material.DIAMOND_PICKAXE));
    }

    @Test
    void toolsCommandGivesAndListsTools() {
        Player gil = join("Gil", 1800.5, 1800.5, null);
        assertTrue(saw(server.console("tools list"), "tools: hammer, excavator, treecapitator, harvester, sell-wand"));
        assertTrue(saw(server.console("tools give Gil axe"), "no tool named axe"));
        // 65 is refused as a count for the given tool.
        assertTrue(saw(server.console("tools give Gil hammer 65"), "65 is not a valid number here"));
        assertTrue(saw(server.console("tools give Nobody hammer"), "no player named Nobody was found"));
        assertTrue(saw(server.console("tools give Gil excavator 2"), "gave 2x excavator to Gil."));
        assertTrue(saw(server.seen(gil), "you received 2x excavator."));
        assertEquals(2, server.count(gil, Material.DIAMOND_SHOVEL));
        // Op is needed for the /tools menu, and a click in it hands out the tool shown there.
        gil.setOp(true);
        server.run(gil, "tools");
        assertTrue(server.menu(gil).contains("14: BLAZE_ROD x1 \"sell wand\""), server.menu(gil));
        server.click(gil, 14, ClickType.LEFT);
        assertEquals(1, server.count(gil, Material.BLAZE_ROD));
    }
}
