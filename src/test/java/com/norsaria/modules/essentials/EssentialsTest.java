/*
 * Runs the essentials commands through the shared test server, as players with chosen permission
 * nodes, as ops or as the console, and checks the lines printed and the state that results in the
 * world, inventories and players. The static helpers build these players: join grants nodes to a
 * player who joined with an empty inventory, staff turns that player into an op, and place
 * teleports with a set facing, so tests that aim or report a direction start from known
 * coordinates. Each test joins players under its own names.
 */
package com.norsaria.modules.essentials;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The admin, item, mail, nick and recipe commands and AFK, as players and staff run them. */
class EssentialsTest extends ServerTest {

    /** An op with the first-join kit cleared away. */
    static Player staff(String name) {
        Player player = join(name);
        player.setOp(true);
        return player;
    }

    /**
     * Grants each listed permission node to the new player; with no nodes the player gets no extra
     * grants.
     */
    static Player join(String name, String... nodes) {
        Player player = server.joinEmpty(name);
        server.grant(player, nodes);
        return player;
    }

    /**
     * Yaw and pitch set the facing: yaw 90 faces west and pitch 90 looks straight down, which
     * later tests rely on.
     */
    static void place(Player player, double x, double y, double z, float yaw, float pitch) {
        player.teleport(new Location(player.getWorld(), x, y, z, yaw, pitch));
    }

    @Test
    void killSparesExemptPlayers() {
        // Guard holds core.kill.exempt, so the kill is refused and his health stays at the full
        // 20.
        Player kay = join("Kay", "core.kill");
        Player lee = join("Lee");
        Player guard = join("Guard", "core.kill.exempt");
        assertTrue(saw(server.run(kay, "kill Lee"), "Lee was killed."));
        assertEquals(0, lee.getHealth());
        assertTrue(saw(server.run(kay, "kill Guard"), "Guard can't be killed."));
        assertEquals(20, guard.getHealth());
        assertTrue(saw(server.run(kay, "kill Zed"), "no player named Zed was found."));
    }

    @Test
    void tpallBringsEveryoneButExemptPlayers() {
        // Otto is an op and is not brought along, so here an op counts as exempt, while Mo, who
        // holds no nodes, lands on block x 200 from Tally's 200.5.
        Player boss = staff("Tally");
        Player mo = join("Mo");
        Player other = staff("Otto");
        place(boss, 200.5, 65, 200.5, 0, 0);
        assertTrue(saw(server.run(boss, "tpall"), "players to Tally."));
        assertEquals(200, mo.getLocation().getBlockX());
        assertNotEquals(200, other.getLocation().getBlockX());
    }

    @Test
    void tpposReadsRelativeCoordinatesAndRefusesBadOnes() {
        Player pos = staff("Pos");
        // Whole numbers are centred on the block, so 10 70 10 lands at 10.5 70 10.5; the relative
        // form then adds to that, giving 70 + 5 = 75 and 10.5 − 1 = 9.5, and a bare ~ keeps x.
        server.run(pos, "tppos 10 70 10");
        assertEquals(new Location(pos.getWorld(), 10.5, 70, 10.5).toVector(), pos.getLocation().toVector());
        server.run(pos, "tppos ~ ~5 ~-1");
        assertEquals(new Location(pos.getWorld(), 10.5, 75, 9.5).toVector(), pos.getLocation().toVector());
        // Non-numbers, an unknown world name and a coordinate far outside the world are all
        // refused.
        assertTrue(saw(server.run(pos, "tppos a b c"), "usage: /tppos"));
        assertTrue(saw(server.run(pos, "tppos 1 2 3 nether"), "there is no world named nether."));
        assertTrue(saw(server.run(pos, "tppos 99999999 70 0"), "those coordinates are outside the world."));
    }

    @Test
    void getposCompassAndDepthDescribeWhereYouAre() {
        Player gus = join("Gus", "core.getpos", "core.compass", "core.depth");
        // At 5.5 70 5.5 with yaw 90, getpos prints two decimals, the world, west and the biome,
        // compass adds the yaw in degrees, and depth compares y 70 with sea level.
        place(gus, 5.5, 70, 5.5, 90, 0);
        assertTrue(saw(server.run(gus, "getpos"), "you are at 5.50 70.00 5.50 in world, facing west (Plains)."));
        assertTrue(saw(server.run(gus, "compass"), "you are facing west (90°)."));
        assertTrue(saw(server.run(gus, "depth"), "blocks above sea level (y 70)."));
        // Gus holds core.getpos but no more, so asking for another player's position is refused.
        assertTrue(saw(server.run(gus, "getpos Kay"), "you don't have permission"));
    }

    @Test
    void whoisShowsOnlineAndOfflineCards() {
        Player ida = staff("Ida");
        Player wil = join("Wil");
        // The online card includes the player's IP address, taken here from the joined player.
        assertTrue(saw(server.run(ida, "whois Wil"), "whois Wil (online)"));
        assertTrue(saw(server.seen(ida), "ip: " + wil.getAddress().getAddress().getHostAddress()));
        // After Wil quits, the card is marked offline and its reply is awaited; a name never seen
        // gets its own answer.
        server.quit(wil);
        server.run(ida, "whois Wil");
        assertTrue(server.await(ida, "whois Wil (offline)"));
        server.run(ida, "whois Nobody");
        assertTrue(server.await(ida, "Nobody has never joined."));
    }

    @Test
    void smiteJumpAndSpawnmobAimAtTheLookedAtBlock() {
        Player zeus = staff("Zeus");
        // Pitch 90 looks straight down at the ground, which smite, spawnmob and jump all aim at.
        place(zeus, 50.5, 70, 50.5, 0, 90);
        assertTrue(saw(server.run(zeus, "smite"), "thou hast smitten."));
        // Zombies are counted before and after, so those already in the shared world don't matter;
        // exactly three more must appear.
        long before = server.host.players.entities(zeus.getWorld()).stream().filter(e -> e.getType() == EntityType.ZOMBIE).count();
        assertTrue(saw(server.run(zeus, "spawnmob zombie 3"), "spawned 3 Zombie."));
        assertEquals(before + 3, server.host.players.entities(zeus.getWorld()).stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
        assertTrue(saw(server.run(zeus, "spawnmob dragonx"), "there is no mob named dragonx."));
        // Looking down from y 70, jump lands on the ground at block y 65; looking straight up
        // finds no block within the 120-block reach.
        assertTrue(saw(server.run(zeus, "jump"), "whoosh!"));
        assertEquals(65, zeus.getLocation().getBlockY());
        place(zeus, 50.5, 70, 50.5, 0, -90);
        assertTrue(saw(server.run(zeus, "jump"), "no block in sight within 120 blocks."));

        // With core.spawnmob alone, a wither is refused and the amount must be from 1 to 25.
        Player mob = join("Mobber", "core.spawnmob");
        assertTrue(saw(server.run(mob, "spawnmob wither"), "Wither can't be spawned."));
        assertTrue(saw(server.run(mob, "spawnmob zombie 26"), "amount must be from 1 to 25."));
    }

    @Test
    void burnAndExtinguishCheckTheirTarget() {
        Player pyro = staff("Pyro");
        join("Wick");
        // Burn takes seconds from 1 to 300; extinguish from the console has no player of its own,
        // so it needs a name.
        assertTrue(saw(server.run(pyro, "burn Wick 10"), "Wick is burning for 10s."));
        assertTrue(saw(server.run(pyro, "burn Wick 999"), "seconds must be from 1 to 300."));
        assertTrue(saw(server.run(pyro, "extinguish Wick"), "Wick was extinguished."));
        assertTrue(saw(server.console("extinguish"), "usage: /extinguish <player>"));
    }

    @Test
    void ptimeAndPweatherArePerPlayer() {
        Player pia = staff("Tina");
        assertTrue(saw(server.run(pia, "ptime night"), "your time is now night."));
        // Player time can run ahead by whole days, so it is reduced modulo 24000; night is 13000.
        assertEquals(13000, pia.getPlayerTime() % 24000);
        // Unknown time or weather names are refused, and ptime reset hands the player back to the
        // world's time.
        assertTrue(saw(server.run(pia, "ptime blah"), "blah is not a time"));
        server.run(pia, "ptime reset");
        assertTrue(saw(server.run(pia, "ptime"), "your time: the world's."));
        assertTrue(saw(server.run(pia, "pweather rain"), "your weather is now rain."));
        assertTrue(saw(server.run(pia, "pweather foo"), "foo is not a weather"));
    }

    @Test
    void broadcastworldAndListReachTheWorld() {
        Player bea = staff("Bea");
        Player cy = join("Cy");
        // From a player, broadcastworld goes to that player's own world, prefixed with the world's
        // name; the console has no world and must give one.
        server.run(bea, "broadcastworld hello world");
        assertTrue(saw(server.seen(cy), "world » hello world"));
        assertTrue(saw(server.console("broadcastworld hi"), "usage: /broadcastworld <world> <message>"));
        // list must give the count of players online and name both Bea and Cy.
        List<String> list = server.run(cy, "list");
        assertTrue(saw(list, "players online.") && saw(list, "Bea") && saw(list, "Cy"), "" + list);
    }

    @Test
    void itemAndGiveHandOutStacksWithinLimits() {
        Player ivy = staff("Ivy");
        Player jon = join("Jon");
        // 70 diamonds is more than one 64-item stack, and all 70 end up in the inventory.
        assertTrue(saw(server.run(ivy, "item diamond 70"), "you got 70 Diamond."));
        assertEquals(70, server.count(ivy, Material.DIAMOND));
        assertTrue(saw(server.run(ivy, "item diamnd"), "there is no item named diamnd."));
        // Amounts run from 1 to 2304, which is 36 stacks of 64; 0 is refused before anything is
        // given.
        assertTrue(saw(server.run(ivy, "give Jon gold_ingot 0"), "0 is not an amount from 1 to 2304."));
        assertTrue(saw(server.run(ivy, "give Jon gold_ingot 5"), "gave 5 Gold Ingot to Jon."));
        assertEquals(5, server.count(jon, Material.GOLD_INGOT));
        // With only core.item, bedrock is refused and 3000 is over the 2304 cap.
        Player kid = join("Kid", "core.item");
        assertTrue(saw(server.run(kid, "item bedrock"), "Bedrock can't be given."));
        assertTrue(saw(server.run(kid, "item dirt 3000"), "you can give at most 2304 at once."));
    }

    @Test
    void moreFillsTheHeldStack() {
        Player mae = join("Mae", "core.more");
        // An empty hand is refused; 3 dirt is raised to a full 64, and the next call is refused
        // because the stack is full.
        assertTrue(saw(server.run(mae, "more"), "hold an item in your hand."));
        mae.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 3));
        assertTrue(saw(server.run(mae, "more"), "your stack is now 64 Dirt."));
        assertEquals(64, mae.getInventory().getItemInMainHand().getAmount());
        assertTrue(saw(server.run(mae, "more"), "that stack is already full."));
    }

    @Test
    void clearAsksTwiceBeforeEmptyingTheInventory() {
        Player cat = staff("Cat");
        cat.getInventory().addItem(new ItemStack(Material.DIRT, 5));
        // The first /clear only warns and leaves the 5 dirt; a second /clear within 10 seconds
        // empties the inventory and reports 5 items removed.
        assertTrue(saw(server.run(cat, "clear"), "again within 10s to clear your inventory."));
        assertEquals(5, server.count(cat, Material.DIRT));
        assertTrue(saw(server.run(cat, "clear"), "your inventory was cleared (5 items)."));
        assertEquals(0, server.count(cat, Material.DIRT));
    }

    @Test
    void enchantAddsAndRemovesOnItemsAndBooks() {
        Player ench = join("Ench", "core.enchant");
        ench.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        // Sharpness is capped at level 5, and level 0 removes the enchantment instead of adding
        // it.
        assertTrue(saw(server.run(ench, "enchant sharpness 5"), "added Sharpness 5."));
        assertEquals(1, ench.getInventory().getItemInMainHand().getEnchantments().size());
        assertTrue(saw(server.run(ench, "enchant sharpness 6"), "Sharpness goes up to level 5."));
        assertTrue(saw(server.run(ench, "enchant foo"), "there is no enchantment named foo."));
        assertTrue(saw(server.run(ench, "enchant sharpness 0"), "removed Sharpness."));
        assertTrue(ench.getInventory().getItemInMainHand().getEnchantments().isEmpty());

        // On a plain book, enchanting turns it into an enchanted book; removal works the same way,
        // and a second removal reports nothing to remove.
        ench.getInventory().setItemInMainHand(new ItemStack(Material.BOOK));
        server.run(ench, "enchant sharpness 3");
        assertEquals(Material.ENCHANTED_BOOK, ench.getInventory().getItemInMainHand().getType());
        assertTrue(saw(server.run(ench, "enchant sharpness 0"), "removed Sharpness."));
        assertTrue(saw(server.run(ench, "enchant sharpness 0"), "your item has no Sharpness."));
    }

    @Test
    void skullGivesAHeadOfAValidName() {
        Player sku = staff("Skully");
        // A valid player name gives one player head, and a name with characters a player name
        // can't have is refused.
        assertTrue(saw(server.run(sku, "skull Notch"), "here is Notch's head."));
        assertEquals(1, server.count(sku, Material.PLAYER_HEAD));
        assertTrue(saw(server.run(sku, "skull bad-name!"), "bad-name! is not a player name."));
    }

    @Test
    void condenseCraftsBlocksInTurn() {
        Player con = staff("Conny");
        assertTrue(saw(server.run(con, "condense"), "nothing to condense."));
        // 81 iron nuggets make 9 ingots and those 9 make 1 iron block, while 20 gold ingots make 2
        // blocks with 2 left over: 9 + 1 + 2 = 12 crafted items.
        con.getInventory().addItem(new ItemStack(Material.IRON_NUGGET, 81), new ItemStack(Material.GOLD_INGOT, 20));
        assertTrue(saw(server.run(con, "condense"), "condensed into 12 items."));
        assertEquals(1, server.count(con, Material.IRON_BLOCK));
        assertEquals(2, server.count(con, Material.GOLD_BLOCK));
        assertEquals(2, server.count(con, Material.GOLD_INGOT));
        // With hand, only the held stack is condensed: 9 nuggets give 1 item, and the 2 + 18 = 20
        // gold ingots elsewhere are left as they were.
        con.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        assertTrue(saw(server.run(con, "condense hand"), "Stick can't be condensed."));
        con.getInventory().setItemInMainHand(new ItemStack(Material.IRON_NUGGET, 9));
        con.getInventory().addItem(new ItemStack(Material.GOLD_INGOT, 18));
        assertTrue(saw(server.run(con, "condense hand"), "condensed into 1 items."));
        assertEquals(20, server.count(con, Material.GOLD_INGOT));
    }

    @Test
    void powertoolRunsItsCommandOnTheHitPlayer() {
        Player pow = staff("Powie");
        Player dummy = join("Dummy");
        // Both players turn PvP on first, so the hit lands and can fire the powertool.
        for (Player player : List.of(pow, dummy)) server.run(player, "pvp enable confirm");
        pow.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        // ptool itself is refused as a powertool command; {player} in the bound command stands for
        // the player who is hit.
        assertTrue(saw(server.run(pow, "powertool ptool off"), "a powertool can't run that."));
        assertTrue(saw(server.run(pow, "powertool feed {player}"), "your Stick now runs /feed {player}."));
        dummy.setFoodLevel(2);
        // Dummy's food is dropped to 2 first, so a food level of 20 two ticks after the hit shows
        // that /feed ran on him.
        server.host.players.attack(pow, dummy);
        server.tick(2);
        assertEquals(20, dummy.getFoodLevel());
        assertTrue(saw(server.run(pow, "powertool off"), "the powertool was removed."));
        assertTrue(saw(server.run(pow, "powertool"), "usage: /powertool"));
    }

    @Test
    void expShowsGivesAndTakes() {
        Player xp = staff("Exo");
        Player lev = join("Lev");
        // The L suffix counts levels: 5 given, then 2 taken, leaves level 3; a word is refused,
        // and Lev has no right to give.
        assertTrue(saw(server.run(xp, "exp give Lev 5L"), "gave 5 levels to Lev (now level 5)."));
        assertEquals(5, lev.getLevel());
        assertTrue(saw(server.run(xp, "exp take Lev 2L"), "took 2 levels from Lev (now level 3)."));
        assertTrue(saw(server.run(xp, "exp take Lev abc"), "abc is not an amount."));
        assertTrue(saw(server.run(lev, "exp give Lev 5"), "you don't have permission"));
    }

    @Test
    void mailWaitsForOfflinePlayers() {
        Player ann = join("Ann");
        Player bob = join("Bob");
        server.quit(bob);
        // Mail replies are awaited; a name never seen is refused, while Bob can be mailed while
        // offline.
        server.run(ann, "mail send Nobody hi");
        assertTrue(server.await(ann, "Nobody has never joined."));
        server.run(ann, "mail send Bob see you later");
        assertTrue(server.await(ann, "mail sent to Bob."));
        bob = server.join("Bob");
        // On rejoin Bob is told of the unread mail, reads it marked [new], clears it, and then has
        // none.
        assertTrue(server.await(bob, "you have 1 unread mails."));
        server.run(bob, "mail");
        assertTrue(server.await(bob, "[new] Ann: see you later"));
        server.run(bob, "mail clear");
        assertTrue(server.await(bob, "deleted 1 mails."));
        server.run(bob, "mail");
        assertTrue(server.await(bob, "you have no mail."));
    }

    @Test
    void nickFollowsTheRulesAndRealnameFindsTheOwner() {
        Player nat = join("Nat", "core.nick");
        Player ora = join("Ora", "core.nick");
        // A nick is refused when shorter than 3 characters, when it has characters other than
        // letters, digits and _, when it is a blocked word or another player's real name, or when
        // it has colour tags.
        assertTrue(saw(server.run(nat, "nick Al"), "a nick is at least 3 characters."));
        assertTrue(saw(server.run(nat, "nick Lex!"), "a nick is letters, digits and _ only."));
        assertTrue(saw(server.run(nat, "nick theadmin"), "that nick is not allowed."));
        assertTrue(saw(server.run(nat, "nick Ora"), "Ora is another player's name."));
        assertTrue(saw(server.run(nat, "nick <red>Red"), "you can't use colours in nicks."));
        server.run(nat, "nick Lexi");
        assertTrue(server.await(nat, "your nick is now Lexi."));
        // The accepted nick stands in for Nat's name in list.
        assertTrue(saw(server.run(ora, "list"), "Lexi"));
        // lexi against Lexi shows that taken nicks are matched ignoring case.
        server.run(ora, "nick lexi");
        assertTrue(server.await(ora, "lexi is taken."));
        // realname maps a nick back to its owner, and after nick off the same lookup finds nobody.
        assertTrue(saw(server.run(ora, "realname Lexi"), "Lexi is Nat."));
        assertTrue(saw(server.run(nat, "nick off"), "your nick was removed."));
        server.run(ora, "realname Lexi");
        assertTrue(server.await(ora, "nobody is called Lexi."));
    }

    @Test
    void recipeShowsTheGridAndChainsIntoIngredients() {
        Player rex = join("Rex");
        server.run(rex, "recipe iron_block");
        String menu = server.menu(rex);
        // The grid puts the ingredient in slot 10 and the result in slot 25; clicking an
        // ingredient opens that item's recipe, here the first of 3 for iron ingots.
        assertTrue(menu.contains("recipe » Iron Block") && menu.contains("10: IRON_INGOT x1") && menu.contains("25: IRON_BLOCK x1"), menu);
        server.click(rex, 10, ClickType.LEFT);
        assertTrue(server.menu(rex).contains("recipe » Iron Ingot") && server.menu(rex).contains("(1/3)"), server.menu(rex));
        assertTrue(saw(server.run(rex, "recipe dirt"), "Dirt has no recipe."));
    }

    @Test
    void idlePlayersShowAsAfkUntilTheyMove() {
        Player idle = join("Idle");
        Player look = staff("Look");
        // 5 × 60 × 20 + 1 = 6001 ticks is one tick past five minutes at 20 ticks a second, which
        // is enough to mark the player AFK.
        server.tick(5 * 60 * 20 + 1);
        assertTrue(saw(server.run(look, "list"), "Idle [afk]"));
        assertTrue(EssentialsModule.isAfk(idle));
        // Moving two blocks clears the AFK mark at once, and list no longer tags the player.
        server.host.players.move(idle, idle.getLocation().add(2, 0, 0));
        assertFalse(EssentialsModule.isAfk(idle));
        assertFalse(saw(server.run(look, "list"), "Idle [afk]"));
    }
}
