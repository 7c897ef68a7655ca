// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import static standin.Texts.plain;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The host's part for players and entities: who is online, the players known from earlier logins
 * (kept in {@code players.json} in the server folder), the entities in the worlds, scoreboards and
 * profiles; and the players' actions (join, quit, chat, move, attack, respawn), each firing the
 * events a server fires.
 */
public final class Players {

    /** A player known from an earlier login. */
    private static final class Known {
        String name;
        UUID uuid;
        long firstPlayed;
        boolean op;
    }

    private final Host host;
    private final Path file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Map<UUID, Known> known = new LinkedHashMap<>();
    private final Map<UUID, HostPlayer> backings = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /** Addresses given at login ({@link #join(String, String)}), by lower-case name. */
    private final Map<String, InetAddress> given = new java.util.concurrent.ConcurrentHashMap<>();
    private final HostScoreboard main = new HostScoreboard();
    private final ScoreboardManager scoreboards = new ScoreboardManager() {
        @Override
        public Scoreboard getMainScoreboard() {
            return main;
        }

        @Override
        public Scoreboard getNewScoreboard() {
            return new HostScoreboard();
        }
    };

    Players(Host host) {
        this.host = host;
        this.file = host.root.toPath().resolve("players.json");
        load();
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A loopback address of the player's own, from the name (the same at every login). */
    static InetAddress address(String name) {
        int h = name.toLowerCase(Locale.ROOT).hashCode();
        try {
            return InetAddress.getByAddress(new byte[] {127, (byte) (h >> 16), (byte) (h >> 8), (byte) (h | 1)});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address a player connects from: the one given at login, else their own. */
    InetAddress addressOf(String name) {
        return given.getOrDefault(name.toLowerCase(Locale.ROOT), address(name));
    }

    /** The host's side of a player (what they were sent, and so on). */
    public static HostPlayer of(Player player) {
        return Stand.backing(player);
    }

    // --- actions ---

    /** As {@link #join(String)}, connecting from now on from the given address (e.g. another player's). */
    public Player join(String name, String address) {
        try {
            given.put(name.toLowerCase(Locale.ROOT), InetAddress.getByName(address));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an address: " + address, e);
        }
        return join(name);
    }

    /**
     * A player logs in: AsyncPlayerPreLoginEvent (a refused login prints why and answers null),
     * then the player appears at the spawn of the world "world" (or where they left) and
     * PlayerJoinEvent fires; its join message goes to everyone.
     */
    public Player join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Known before = knownByName(name);
        UUID id = before != null ? before.uuid : offlineId(name);
        String exact = before != null ? before.name : name;
        AsyncPlayerPreLoginEvent login = host.events.call(new AsyncPlayerPreLoginEvent(exact, addressOf(exact), id));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println("[" + exact + " refused] " + plain(login.kickMessage()));
            return null;
        }
        HostPlayer backing;
        synchronized (this) {
            backing = backings.computeIfAbsent(id, u -> new HostPlayer(host, exact, u, spawn()));
        }
        Player player = backing.login(playedBefore(id));
        synchronized (this) {
            online.put(id, player);
        }
        PlayerJoinEvent event = host.events.call(new PlayerJoinEvent(player,
                Component.text(exact + " joined the game", NamedTextColor.YELLOW)));
        broadcast(event.joinMessage());
        synchronized (this) {
            Known k = known.computeIfAbsent(id, u -> new Known());
            if (k.uuid == null) {
                k.uuid = id;
                k.firstPlayed = System.currentTimeMillis();
            }
            k.name = exact;
            save();
        }
        return player;
    }

    /** PlayerQuitEvent, the open menu is closed, then the quit message goes to everyone left. */
    public void quit(Player player) {
        HostPlayer backing = of(player);
        if (!backing.isOnline()) return;
        PlayerQuitEvent event = host.events.call(new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW)));
        synchronized (this) {
            online.remove(player.getUniqueId());
        }
        host.items.close(player);
        backing.logout();
        broadcast(event.quitMessage());
    }

    /**
     * A line typed in chat: one starting with '/' is a command; otherwise AsyncChatEvent fires
     * and, unless cancelled, each viewer gets the renderer's line.
     */
    public void chat(Player player, String message) {
        if (message.startsWith("/")) {
            host.commands.dispatch(player, message);
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(host.server.getConsoleSender());
        AsyncChatEvent event = host.events.call(new AsyncChatEvent(false, player, viewers, Component.text(message)));
        if (event.isCancelled()) return;
        Component name = player.displayName();
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, name, event.message(), viewer));
        }
    }

    /**
     * PlayerMoveEvent; the player ends where the event says unless it is cancelled. Landing on a
     * solid block more than 3 blocks lower is a fall (see {@link #fall}).
     */
    public void move(Player player, Location to) {
        Location from = player.getLocation();
        Location held = of(player).location;
        PlayerMoveEvent event = host.events.call(new PlayerMoveEvent(player, from, to.clone()));
        // A teleport during the event (a new location object) wins over the step, as on a server.
        if (event.isCancelled() || of(player).location != held) return;
        of(player).moveTo(event.getTo());
        double drop = from.getY() - event.getTo().getY();
        if (drop > 3 && !player.isFlying() && event.getTo().clone().subtract(0, 0.05, 0).getBlock().getType().isSolid()) {
            fall(player, drop - 3);
        }
    }

    /** Fall damage (EntityDamageEvent FALL, 1 per block beyond 3); outside creative and spectator, death at 0 health. */
    private void fall(Player player, double damage) {
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE || player.getGameMode() == org.bukkit.GameMode.SPECTATOR) return;
        EntityDamageEvent event = host.events.call(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, damage));
        if (event.isCancelled()) return;
        HostEntity backing = Stand.backing(player);
        backing.damaged(event, null);
        double health = Math.max(0, player.getHealth() - event.getFinalDamage());
        backing.health(health);
        if (health == 0) die(player, null);
    }

    /**
     * A right-click in the air with the main-hand item (PlayerInteractEvent RIGHT_CLICK_AIR): an ender
     * pearl is thrown (PlayerLaunchProjectileEvent, the pearl goes unless the event keeps it), food is
     * eaten (PlayerItemConsumeEvent, one goes unless cancelled); creative keeps the item.
     */
    public void useItem(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) return;
        PlayerInteractEvent interact = host.events.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand, null,
                EquipmentSlot.HAND));
        if (interact.useItemInHand() == Event.Result.DENY) return;
        boolean used;
        if (hand.getType() == Material.ENDER_PEARL) {
            EnderPearl pearl = spawn(player.getEyeLocation(), EnderPearl.class, p -> Stand.of(p).props().put("shooter", player));
            PlayerLaunchProjectileEvent launch = host.events.call(new PlayerLaunchProjectileEvent(player, pearl));
            if (launch.isCancelled()) pearl.remove();
            used = launch.shouldConsume();
        } else if (FOOD.contains(hand.getType())) {
            used = !host.events.call(new PlayerItemConsumeEvent(player, hand.clone())).isCancelled();
        } else {
            return;
        }
        if (used && player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            player.getInventory().setItemInMainHand(hand.getAmount() > 1 ? hand.asQuantity(hand.getAmount() - 1) : null);
        }
    }

    /** What can be eaten. */
    private static final Set<Material> FOOD = Set.of(Material.APPLE, Material.GOLDEN_APPLE, Material.ENCHANTED_GOLDEN_APPLE,
            Material.BREAD, Material.CHORUS_FRUIT, Material.COOKED_BEEF, Material.COOKED_CHICKEN, Material.COOKED_PORKCHOP,
            Material.COOKED_MUTTON, Material.COOKED_COD, Material.COOKED_SALMON, Material.BAKED_POTATO, Material.CARROT,
            Material.GOLDEN_CARROT, Material.MELON_SLICE, Material.COOKIE, Material.PUMPKIN_PIE, Material.SWEET_BERRIES);

    /**
     * A right-click on an entity with the main hand: PlayerInteractAtEntityEvent for an armour stand,
     * PlayerInteractEntityEvent for any other entity.
     */
    public void interact(Player player, Entity target) {
        host.events.call(target instanceof org.bukkit.entity.ArmorStand
                ? new org.bukkit.event.player.PlayerInteractAtEntityEvent(player, target, EquipmentSlot.HAND)
                : new org.bukkit.event.player.PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
    }

    /**
     * What the player sees around them: each entity within {@code radius} blocks (players left out),
     * one line each with its type, place and what it shows (a display's text or item, a custom name);
     * "hidden" when it is not visible by default.
     */
    public String look(Player player, double radius) {
        StringBuilder out = new StringBuilder("[" + player.getName() + " look] " + radius + " blocks around");
        Location at = player.getLocation();
        for (Entity e : entities(player.getWorld())) {
            if (e instanceof Player || e.getLocation().distanceSquared(at) > radius * radius) continue;
            Map<String, Object> props = Stand.of(e).props();
            Location l = e.getLocation();
            out.append(String.format(Locale.ROOT, "%n  %s %.1f %.1f %.1f", e.getType(), l.getX(), l.getY(), l.getZ()));
            if (props.get("text") instanceof Component text) out.append(": ").append(plain(text).replace("\n", " / "));
            if (props.get("itemStack") instanceof ItemStack item) out.append(": ").append(item.getType());
            if (props.get("customName") instanceof Component name) out.append(" \"").append(plain(name)).append('"');
            if (Boolean.FALSE.equals(props.get("visibleByDefault"))) out.append(" (hidden)");
        }
        return out.toString();
    }

    /**
     * The server list asks for the status: PaperServerListPingEvent (the players online listed),
     * answered as the text a client would show.
     */
    public String ping() {
        List<Player> online = new ArrayList<>(getOnlinePlayers());
        PaperServerListPingEvent event = new PaperServerListPingEvent(Component.text("A Minecraft Server"),
                online.size(), getMaxPlayers());
        for (Player p : online) event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
        host.events.call(event);
        if (event.isCancelled()) return "[ping] no answer";
        List<String> names = event.getListedPlayers().stream()
                .map(l -> plain(LegacyComponentSerializer.legacySection().deserialize(l.name()))).toList();
        return "[ping] " + plain(event.motd()).replace("\n", " / ")
                + " | " + event.getNumPlayers() + "/" + event.getMaxPlayers() + " | " + String.join(", ", names);
    }

    /** A player's teleport: PlayerTeleportEvent, then PlayerChangedWorldEvent when the world changes. */
    boolean teleport(Player player, Location to, PlayerTeleportEvent.TeleportCause cause) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = host.events.call(new PlayerTeleportEvent(player, from, to.clone(), cause));
        if (event.isCancelled()) return false;
        of(player).moveTo(event.getTo());
        if (from.getWorld() != event.getTo().getWorld()) {
            host.events.call(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
        return true;
    }

    /**
     * A melee hit: PrePlayerAttackEntityEvent, then EntityDamageByEntityEvent; unless cancelled
     * the victim loses the damage (fist 1, swords 7, axes 9) and dies at 0 health.
     */
    public void attack(Player attacker, Entity victim) {
        if (host.events.call(new PrePlayerAttackEntityEvent(attacker, victim)).isCancelled()) return;
        if (!(victim instanceof LivingEntity living) || victim.isDead()) return;
        if (victim instanceof Player p && (p.getGameMode() == org.bukkit.GameMode.CREATIVE
                || p.getGameMode() == org.bukkit.GameMode.SPECTATOR)) return;
        EntityDamageByEntityEvent event = host.events.call(new EntityDamageByEntityEvent(attacker, victim,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, weaponDamage(attacker)));
        if (event.isCancelled()) return;
        HostEntity backing = Stand.backing(victim);
        backing.damaged(event, attacker);
        if (Boolean.TRUE.equals(backing.props().get("invulnerable"))) return;
        double health = Math.max(0, living.getHealth() - event.getFinalDamage());
        backing.health(health);
        if (health == 0) die(living, attacker);
    }

    private static double weaponDamage(Player attacker) {
        ItemStack hand = attacker.getInventory().getItemInMainHand();
        String type = hand == null ? "" : hand.getType().name();
        return type.endsWith("_SWORD") ? 7 : type.endsWith("_AXE") ? 9 : 1;
    }

    /**
     * A death: PlayerDeathEvent for a player (inventory and levels go unless kept, drops fall,
     * the death message goes to everyone), EntityDeathEvent for anything else (then it is gone).
     */
    void die(LivingEntity victim, Player killer) {
        HostEntity backing = Stand.backing(victim);
        if (victim instanceof Player player) {
            List<ItemStack> drops = new ArrayList<>();
            for (ItemStack item : player.getInventory().getContents()) {
                if (item != null && !item.getType().isAir()) drops.add(item);
            }
            Component message = Component.text(killer == null ? player.getName() + " died"
                    : player.getName() + " was slain by " + killer.getName());
            ((HostPlayer) backing).died();
            PlayerDeathEvent event = host.events.call(new PlayerDeathEvent(player, source(killer), drops,
                    Math.min(100, player.getLevel() * 7), message));
            if (!event.getKeepInventory()) player.getInventory().clear();
            if (!event.getKeepLevel()) {
                player.setLevel(0);
                player.setExp(0);
            }
            for (ItemStack item : event.getDrops()) player.getWorld().dropItemNaturally(player.getLocation(), item);
            broadcast(event.deathMessage());
            return;
        }
        backing.health(0);
        EntityDeathEvent event = host.events.call(new EntityDeathEvent(victim, new ArrayList<>(), 0));
        if (event.isCancelled()) {
            backing.health(1);
            return;
        }
        backing.dead = true;
        forget(victim);
        for (ItemStack item : event.getDrops()) victim.getWorld().dropItemNaturally(victim.getLocation(), item);
    }

    private static DamageSource source(Player killer) {
        DamageType type = Stand.of(DamageType.class, new Object() {
            public NamespacedKey getKey() {
                return NamespacedKey.minecraft(killer == null ? "generic" : "player_attack");
            }
        });
        return Stand.of(DamageSource.class, new Object() {
            public DamageType getDamageType() {
                return type;
            }

            public Entity getCausingEntity() {
                return killer;
            }
        });
    }

    /** PlayerRespawnEvent; the player comes back at its location with full health and food. */
    public void respawn(Player player) {
        HostPlayer backing = of(player);
        if (!backing.isDead()) return;
        PlayerRespawnEvent event = host.events.call(new PlayerRespawnEvent(player, spawn(), false, false,
                PlayerRespawnEvent.RespawnReason.DEATH));
        backing.revive();
        backing.moveTo(event.getRespawnLocation());
    }

    /** The middle of the spawn block of the world "world" (the first world when there is none of that name). */
    private Location spawn() {
        World world = host.server.getWorld("world");
        if (world == null) world = host.server.getWorlds().get(0);
        return world.getSpawnLocation().add(0.5, 0, 0.5);
    }

    // --- entities ---

    /**
     * A new entity of the API type {@code type} (the first entity type that implements it) at
     * {@code location}: {@code setup} runs before it enters the world, then the spawn event fires
     * (CreatureSpawnEvent with reason CUSTOM for living ones, ItemSpawnEvent for items); a cancelled
     * spawn leaves the entity out of the world.
     */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        return spawn(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM, setup);
    }

    /** As {@link #spawn(Location, Class, Consumer)}, for a living entity spawned for {@code reason}. */
    public <T extends Entity> T spawn(Location location, Class<T> type, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super T> setup) {
        for (EntityType t : EntityType.values()) {
            if (t != EntityType.PLAYER && type.isAssignableFrom(t.getEntityClass())) {
                return type.cast(spawn(location, t, reason, setup == null ? null : e -> setup.accept(type.cast(e))));
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    /** A new entity of {@code type} at {@code location}, as {@link #spawn(Location, Class, Consumer)}. */
    public Entity spawn(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason, Consumer<Entity> setup) {
        if (type == EntityType.PLAYER || !type.isSpawnable() && type != EntityType.ITEM) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        HostEntity backing = new HostEntity(host, UUID.randomUUID(), type, location);
        backing.spawnReason(reason);
        Entity entity = (Entity) Stand.ofTypes(new Class<?>[] {type.getEntityClass()}, backing);
        if (setup != null) setup.accept(entity);
        EntitySpawnEvent event = entity instanceof LivingEntity living
                ? new CreatureSpawnEvent(living, reason)
                : entity instanceof Item item ? new ItemSpawnEvent(item) : new EntitySpawnEvent(entity);
        if (host.events.call(event).isCancelled()) {
            backing.remove();
            return entity;
        }
        synchronized (this) {
            entities.put(entity.getUniqueId(), entity);
        }
        return entity;
    }

    /** The entities in {@code world}, online players included. */
    public synchronized List<Entity> entities(World world) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : online.values()) if (e.getWorld() == world) list.add(e);
        for (Entity e : entities.values()) if (e.getWorld() == world) list.add(e);
        return list;
    }

    /** Takes an entity out of the world; listeners hear it outside the lock. */
    void forget(Entity entity) {
        synchronized (this) {
            entities.remove(entity.getUniqueId());
        }
        host.events.call(new EntityRemoveFromWorldEvent(entity));
    }

    public synchronized Entity getEntity(UUID id) {
        Entity e = online.get(id);
        return e != null ? e : entities.get(id);
    }

    // --- Server: players ---

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    public synchronized Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The exact name, else the online player whose name starts with {@code name} most closely. */
    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        if (p != null) return p;
        Known k = known.get(id);
        return new HostOfflinePlayer(this, id, k == null ? null : k.name);
    }

    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new HostOfflinePlayer(this, offlineId(name), name);
    }

    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        Known k = knownByName(name);
        return k == null ? null : new HostOfflinePlayer(this, k.uuid, k.name);
    }

    public int getMaxPlayers() {
        return 20;
    }

    public boolean getOnlineMode() {
        return false;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    public PlayerProfile createProfile(UUID id, String name) {
        return new HostProfile(id, name);
    }

    /** A broadcast: every online player and the console get it. */
    public void sendMessage(Component message) {
        broadcast(message);
    }

    private void broadcast(Component message) {
        if (message == null) return;
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        host.server.getConsoleSender().sendMessage(message);
    }

    // --- known players ---

    synchronized boolean playedBefore(UUID id) {
        Known k = known.get(id);
        return k != null && k.firstPlayed > 0;
    }

    synchronized boolean isOp(UUID id) {
        Known k = known.get(id);
        return k != null && k.op;
    }

    /** Ops are kept with the known players, so they last across restarts. */
    synchronized void setOp(UUID id, boolean op) {
        Known k = known.computeIfAbsent(id, u -> new Known());
        if (k.uuid == null) {
            k.uuid = id;
            Player p = online.get(id);
            k.name = p == null ? null : p.getName();
        }
        k.op = op;
        save();
    }

    private Known knownByName(String name) {
        for (Known k : known.values()) if (name.equalsIgnoreCase(k.name)) return k;
        return null;
    }

    private void load() {
        if (!Files.exists(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            List<Known> list = gson.fromJson(in, new TypeToken<List<Known>>() { }.getType());
            if (list != null) for (Known k : list) known.put(k.uuid, k);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                gson.toJson(new ArrayList<>(known.values()), out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
