// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import static standin.Texts.plain;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * The host's side of one player, behind the {@link Player} proxy: name, game mode, food, experience,
 * what they were sent. Kept by {@link Players} across quit and rejoin (a new proxy each login).
 */
public final class HostPlayer extends HostEntity {

    /**
     * Each time a message, action bar, title or kick is printed, the line goes into received;
     * sendMessage also adds its plain text to messages.
     */
    private final String name;
    private final List<String> received = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<BossBar, BossBar.Listener> bossBars = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile int food = 20;
    private volatile float saturation = 5;
    private volatile int level;
    private volatile float exp;
    private volatile Long playerTime;
    private volatile boolean playerTimeRelative = true;
    private volatile Scoreboard scoreboard;
    private volatile Component listHeader = Component.empty();
    private volatile Component listFooter = Component.empty();

    HostPlayer(Host host, String name, UUID id, Location location) {
        super(host, id, EntityType.PLAYER, location);
        this.name = name;
    }

    /** Gives a new login its proxy; the player's state carries over from the last one. */
    Player login(boolean playedBefore) {
        this.playedBefore = playedBefore;
        online = true;
        dead = false;
        return (Player) Stand.of(Player.class, this);
    }

    void logout() {
        online = false;
    }

    public Player player() {
        return (Player) self;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    /** Players leave the world by quitting, never by {@code remove()}. */
    @Override
    public void remove() {
    }

    public Player getPlayer() {
        return online ? player() : null;
    }

    /** Whether the player had logged in before this login (false for the whole first session). */
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOp() {
        return host.players.isOp(getUniqueId());
    }

    public void setOp(boolean op) {
        host.players.setOp(getUniqueId(), op);
    }

    // --- what the player is sent ---

    public void sendMessage(Component message) {
        String text = plain(message);
        synchronized (received) {
            messages.add(text);
        }
        print(null, text);
    }

    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message == null ? "" : message));
    }

    public void sendActionBar(Component message) {
        print("actionbar", plain(message));
    }

    public void showTitle(Title title) {
        print("title", plain(title.title()) + " | " + plain(title.subtitle()));
    }

    /** Prints the bar when shown, and again each time its name's text changes while it is shown. */
    public void showBossBar(BossBar bar) {
        BossBar.Listener names = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                if (!plain(newName).equals(plain(oldName))) print("bossbar", plain(newName));
            }
        };
        if (bossBars.putIfAbsent(bar, names) != null) return;
        bar.addListener(names);
        print("bossbar", plain(bar.name()));
    }

    public void hideBossBar(BossBar bar) {
        BossBar.Listener names = bossBars.remove(bar);
        if (names != null) bar.removeListener(names);
    }

    /** A resource pack offer: each pack's url and hash, and whether the player must take it. */
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo pack : request.packs()) {
            print("resourcepack", pack.uri() + ", hash " + (pack.hash().isEmpty() ? "none" : pack.hash())
                    + ", required " + request.required());
        }
    }

    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        listHeader = header;
        listFooter = footer;
    }

    /** PlayerKickEvent; unless cancelled the player sees why and quits. */
    public void kick(Component reason) {
        PlayerKickEvent event = host.events.call(new PlayerKickEvent(player(), reason));
        if (event.isCancelled()) return;
        print("kicked", plain(event.reason()));
        host.players.quit(player());
    }

    /** As {@link #kick(Component)}: nothing reads the cause. */
    public void kick(Component reason, PlayerKickEvent.Cause cause) {
        kick(reason);
    }

    /** Every line printed for this player, oldest first, e.g. {@code [Alex actionbar] Saved}. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The plain text of every chat message sent to this player, oldest first. */
    public List<String> messages() {
        synchronized (received) {
            return new ArrayList<>(messages);
        }
    }

    /**
     * The tab list as this player sees it: the header, the list names of the online players they can
     * see (by team name, then name), the footer.
     */
    public String tabList() {
        Scoreboard board = player().getScoreboard();
        List<Player> online = new ArrayList<>(host.players.getOnlinePlayers());
        online.removeIf(p -> !canSee(p));
        online.sort(Comparator.comparing((Player p) -> team(board, p.getName()))
                .thenComparing(p -> p.getName().toLowerCase(Locale.ROOT)));
        StringBuilder out = new StringBuilder("Tab list of " + name + ":\n  " + plain(listHeader));
        for (Player p : online) out.append("\n  ").append(plain(p.playerListName()));
        return out.append("\n  ").append(plain(listFooter)).toString();
    }

    private static String team(Scoreboard board, String entry) {
        if (board != null) {
            for (Team team : board.getTeams()) {
                if (team.hasEntry(entry)) return team.getName();
            }
        }
        return "";
    }

    /** A launch or knock-back: the client is sent the new velocity (printed, and kept for getVelocity). */
    public void setVelocity(Vector velocity) {
        props().put("velocity", velocity.clone());
        print("velocity", String.format(Locale.ROOT, "%.2f %.2f %.2f", velocity.getX() + 0.0, velocity.getY() + 0.0, velocity.getZ() + 0.0));
    }

    private void print(String kind, String text) {
        String line = "[" + name + (kind == null ? "" : " " + kind) + "] " + text;
        synchronized (received) {
            received.add(line);
        }
        System.out.println(line);
    }

    // --- actions the plug-in makes the player do ---

    public boolean performCommand(String command) {
        return host.server.dispatchCommand(player(), command);
    }

    public void chat(String message) {
        host.players.chat(player(), message);
    }

    /** Fires PlayerTeleportEvent (cause PLUGIN). */
    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return host.players.teleport(player(), to, cause);
    }

    void moveTo(Location to) {
        location = to.clone();
    }

    public Player.Spigot spigot() {
        return () -> {
            if (dead) host.players.respawn(player());
        };
    }

    public PlayerProfile getPlayerProfile() {
        return new HostProfile(getUniqueId(), name);
    }

    /** The address the player connects from (their own unless given at login). */
    public InetSocketAddress getAddress() {
        // The port is always 25565 here, whereas on a server it is the port the client connects
        // from.
        return new InetSocketAddress(host.players.addressOf(name), 25565);
    }

    public String getClientBrandName() {
        // The brand is always "vanilla" here, unlike Paper, which gives the brand the client
        // reported, or null if it sent none.
        return "vanilla";
    }

    public Component displayName() {
        Component set = (Component) props().get("displayName");
        return set != null ? set : Component.text(name);
    }

    public Component playerListName() {
        Component set = (Component) props().get("playerListName");
        return set != null ? set : Component.text(name);
    }

    @Override
    public double getHeight() {
        // The height is always 1.8 here, while on a server it follows the player's bounding box,
        // which is lower when sneaking, swimming or gliding.
        return 1.8;
    }

    // --- inventories (kept by the items part) ---

    public PlayerInventory getInventory() {
        return host.items.playerInventory(player());
    }

    public Inventory getEnderChest() {
        return host.items.enderChest(player());
    }

    @Override
    public EntityEquipment getEquipment() {
        return host.items.equipment(player());
    }

    public InventoryView getOpenInventory() {
        return host.items.openView(player());
    }

    public InventoryView openInventory(Inventory inventory) {
        return host.items.open(player(), inventory);
    }

    public void openInventory(InventoryView view) {
        host.items.open(player(), view);
    }

    public void closeInventory() {
        host.items.close(player());
    }

    public void setItemOnCursor(ItemStack item) {
        host.items.setCursor(player(), item);
    }

    public InventoryView openWorkbench(Location at, boolean force) {
        // The force flag is ignored and a station always opens, while Bukkit returns null without
        // opening anything when force is false and the block at the location is not that station.
        return station(InventoryType.WORKBENCH, at);
    }

    public InventoryView openAnvil(Location at, boolean force) {
        return station(InventoryType.ANVIL, at);
    }

    public InventoryView openSmithingTable(Location at, boolean force) {
        return station(InventoryType.SMITHING, at);
    }

    public InventoryView openStonecutter(Location at, boolean force) {
        return station(InventoryType.STONECUTTER, at);
    }

    public InventoryView openGrindstone(Location at, boolean force) {
        return station(InventoryType.GRINDSTONE, at);
    }

    public InventoryView openLoom(Location at, boolean force) {
        return station(InventoryType.LOOM, at);
    }

    public InventoryView openCartographyTable(Location at, boolean force) {
        return station(InventoryType.CARTOGRAPHY, at);
    }

    private InventoryView station(InventoryType type, Location at) {
        return host.items.open(player(), host.items.inventory(null, type, type.getDefaultSize(), null, at));
    }

    /** Wears the item in the slot as using it would; it breaks at its maximum damage. */
    public void damageItemStack(EquipmentSlot slot, int amount) {
        PlayerInventory inventory = getInventory();
        ItemStack item = inventory.getItem(slot);
        // No event fires here, and game mode and Unbreaking are not checked, unlike Paper, which
        // runs the full item-damage logic.
        if (item == null || item.getType().getMaxDurability() <= 0 || !(item.getItemMeta() instanceof Damageable meta)) return;
        int damage = meta.getDamage() + amount;
        if (damage >= item.getType().getMaxDurability()) {
            inventory.setItem(slot, null);
            return;
        }
        meta.setDamage(damage);
        item.setItemMeta(meta);
        inventory.setItem(slot, item);
    }

    /** Breaks the block as if this player mined it (BlockBreakEvent, drops); answers whether it broke. */
    public boolean breakBlock(Block block) {
        return host.worlds.breakBlock(player(), block);
    }

    // --- visibility ---

    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    public void hidePlayer(Plugin plugin, Player other) {
        // One set of hidden players is kept for all plug-ins, so the plugin argument is ignored.
        // In Bukkit, a player stays hidden until every plug-in that hid them shows them again.
        hidden.add(other.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player other) {
        hidden.remove(other.getUniqueId());
    }

    // --- game mode, flight, food, experience, time ---

    public GameMode getGameMode() {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent; flight follows the mode, as on a server. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        if (host.events.call(new PlayerGameModeChangeEvent(player(), mode)).isCancelled()) return;
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (flying && allowFlight);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = flying;
    }

    public int getFoodLevel() {
        return food;
    }

    public void setFoodLevel(int food) {
        this.food = food;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    /** Points from this level to the next (the game's rule). */
    public int getExpToLevel() {
        return toNext(level);
    }

    public int calculateTotalExperiencePoints() {
        return total(level) + Math.round(exp * toNext(level));
    }

    public void setExperienceLevelAndProgress(int points) {
        int l = 0;
        while (total(l + 1) <= points) l++;
        level = l;
        exp = (points - total(l)) / (float) toNext(l);
    }

    public void giveExp(int amount, boolean applyMending) {
        // The applyMending flag is ignored and all points go to the player, while Paper first
        // spends points repairing Mending items when the flag is set.
        setExperienceLevelAndProgress(Math.max(0, calculateTotalExperiencePoints() + amount));
    }

    private static int toNext(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    private static int total(int level) {
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    public long getPlayerTime() {
        long world = getWorld().getTime();
        Long set = playerTime;
        return set == null ? world : playerTimeRelative ? world + set : set;
    }

    public long getPlayerTimeOffset() {
        Long set = playerTime;
        return set == null ? 0 : set;
    }

    public boolean isPlayerTimeRelative() {
        return playerTimeRelative;
    }

    public void setPlayerTime(long time, boolean relative) {
        playerTime = time;
        playerTimeRelative = relative;
    }

    public void resetPlayerTime() {
        playerTime = null;
        playerTimeRelative = true;
    }

    public Scoreboard getScoreboard() {
        Scoreboard set = scoreboard;
        return set != null ? set : host.players.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Back to full health and food after a death. */
    void revive() {
        dead = false;
        health(attribute(Attribute.MAX_HEALTH));
        food = 20;
        saturation = 5;
    }

    void died() {
        dead = true;
        health(0);
        clearEffects();
    }
}
