// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * The stand-in server's console: {@code java -jar standin-server.jar [--dir <folder>]
 * [--with <plug-in>]... <plug-in jar>}. Starts a host in the folder (default: the working
 * directory), starts the named outside services (Modrinth, WebStore, Discord: see
 * standin.services.Outside), loads the named stand-in plug-ins (e.g. Vault) and the plug-in jar, enables them,
 * then reads verbs from standard input while it runs 20 ticks a second. Input, ticks and
 * everything they start run on one main thread.
 *
 * <p>Verbs: {@code join <name> [address]}, {@code quit <name>}, {@code as <name>} (who acts next),
 * {@code op <name>}, {@code perm <name> <node> [true|false]}, {@code /command args} (as the acting
 * player), {@code console /command}, a plain line is chat, {@code click <slot> [left|right|shift|shift-right]},
 * {@code inv}, {@code tp x y z [world]}, {@code break|place|use x y z [material[properties]]}, {@code hit x y z} (left-click a block), {@code use} (the item in hand),
 * {@code use <name|mob>} (right-click a player or the nearest mob of that type), {@code look [radius]} (the entities around),
 * {@code sneak} (starts or stops sneaking), {@code ping} (the server list), {@code tab} (the acting player's tab list and sidebar),
 * {@code attack <name|mob>} (a player, or the nearest mob of that type), {@code hold <slot>} (selects a hotbar slot),
 * {@code pickup} (picks up the dropped items within reach),
 * {@code spawn <mob> [x y z]} (a mob spawns naturally), {@code spawn x y z} (that spawner spawns its mob), {@code buy <player> <package> [quantity]} (a purchase on the stand-in web store), {@code respawn} (the acting player leaves the death screen), {@code tick [n]}, {@code stop}. The end of the input stops the server too.
 */
public final class Console {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final String END = new String("end of input");

    private final Host host;
    private final Plugin owner;
    private final Map<String, PermissionAttachment> grants = new HashMap<>();
    private String actor;
    private boolean running = true;

    private Console(Host host, Plugin owner) {
        this.host = host;
        this.owner = owner;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        List<String> with = new ArrayList<>();
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--with" -> with.add(args[++i]);
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.out.println("usage: java -jar standin-server.jar [--dir <folder>] [--with <plug-in>]... <plug-in jar>");
            System.exit(2);
        }
        with.removeIf(standin.services.Outside::start); // Modrinth, WebStore, Discord: outside services, not plug-ins
        Host host = Host.start(dir, jar, with.toArray(String[]::new));
        Plugin[] plugins = host.plugins.getPlugins();
        System.out.println("[standin] Ready. Type verbs (join <name>, /command, tick [n], stop ...).");
        new Console(host, plugins[plugins.length - 1]).run();
        host.stop();
        standin.services.Outside.stopAll();
        System.exit(0);
    }

    /** Reads input lines on a helper thread; runs them and the ticks here. */
    private void run() throws InterruptedException {
        // The server's own /stop, for plug-ins that stop it through the console (e.g. a restart).
        host.commands.getCommandMap().register("minecraft", new org.bukkit.command.Command("stop") {
            @Override
            public boolean execute(org.bukkit.command.CommandSender sender, String label, String[] args) {
                if (!sender.hasPermission("minecraft.command.stop")) return true;
                System.out.println("[standin] Stopping the server");
                running = false;
                return true;
            }
        });
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException e) {
                System.out.println("[standin] Input failed: " + e);
            }
            input.add(END);
        }, "standin-console-input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            String line = input.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == END) break;
            if (line != null) {
                handle(line.strip());
                continue;
            }
            host.scheduler.tick(1);
            next = Math.max(next + TICK_NANOS, System.nanoTime());
        }
    }

    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> {
                    Player joined = words.length > 2 ? host.players.join(words[1], words[2]) : host.players.join(arg(words, 1));
                    if (joined != null && actor == null) actor = joined.getName();
                }
                case "quit" -> host.players.quit(player(arg(words, 1)));
                case "as" -> actor = player(arg(words, 1)).getName();
                case "op" -> player(arg(words, 1)).setOp(true);
                case "perm" -> perm(player(arg(words, 1)), arg(words, 2), words.length < 4 || Boolean.parseBoolean(words[3]));
                case "console" -> host.commands.dispatch(host.commands.getConsoleSender(), line.substring(words[0].length()).strip());
                case "click" -> host.items.click(actor(), Integer.parseInt(arg(words, 1)), click(words.length > 2 ? words[2] : "left"));
                case "inv" -> System.out.println(host.items.describe(actor()));
                case "tp" -> {
                    // Within the world the player walks there (PlayerMoveEvent); to another world they teleport.
                    Location to = location(words, 1, words.length > 4 ? host.server.getWorld(words[4]) : actor().getWorld());
                    if (to.getWorld() == actor().getWorld()) host.players.move(actor(), to);
                    else actor().teleport(to);
                }
                case "break" -> host.worlds.breakBlock(actor(), block(words));
                case "hit" -> host.worlds.hit(actor(), block(words));
                case "place" -> {
                    // Properties after the material (wheat[age=7]) are set on the placed block: nothing grows here.
                    String what = arg(words, 4);
                    Material type = material(what.replaceFirst("\\[.*", ""));
                    Block at = block(words);
                    host.worlds.place(actor(), at, type);
                    if (what.contains("[") && at.getType() == type) at.setBlockData(HostBlockData.parse(what));
                }
                case "use" -> {
                    // Without coordinates the player uses the item in hand (throws a pearl, eats); with a name, right-clicks that player or mob.
                    if (words.length == 1) host.players.useItem(actor());
                    else if (words.length == 2) host.players.interact(actor(), target(words[1]));
                    else host.worlds.use(actor(), block(words));
                }
                case "look" -> System.out.println(host.players.look(actor(), words.length > 1 ? Double.parseDouble(words[1]) : 16));
                case "sneak" -> Stand.of(actor()).props().put("sneaking", !actor().isSneaking());
                case "ping" -> System.out.println(host.players.ping());
                case "tab" -> {
                    System.out.println(Players.of(actor()).tabList());
                    // The sidebar shows beside the tab list, when there is one.
                    if (actor().getScoreboard() instanceof HostScoreboard board && !board.sidebar().isEmpty()) {
                        System.out.println("Sidebar of " + actor().getName() + ":\n  " + String.join("\n  ", board.sidebar()));
                    }
                }
                case "attack" -> host.players.attack(actor(), target(arg(words, 1)));
                case "hold" -> host.items.hold(actor(), Integer.parseInt(arg(words, 1)));
                case "pickup" -> host.items.pickup(actor());
                case "spawn" -> {
                    // spawn <mob> [x y z]: a mob spawns naturally; spawn x y z: the spawner there spawns its mob.
                    if (arg(words, 1).matches("-?[0-9.]+")) host.worlds.spawnerSpawn(block(words));
                    else actor().getWorld().spawnEntity(words.length > 4 ? location(words, 2, actor().getWorld())
                            : actor().getLocation(), mob(words[1]), org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL);
                }
                case "respawn" -> host.players.respawn(actor());
                case "buy" -> standin.services.Outside.store().buy(arg(words, 1), arg(words, 2),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                case "tick" -> host.scheduler.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "stop" -> running = false;
                default -> {
                    if (line.startsWith("/")) host.commands.dispatch(actor(), line);
                    else host.players.chat(actor(), line);
                }
            }
        } catch (IllegalArgumentException e) {
            System.out.println("[standin] " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[standin] '" + line + "' failed:");
            e.printStackTrace(System.out);
        }
    }

    /** Sets a node on the player through one attachment the console keeps per player. */
    private void perm(Player player, String node, boolean value) {
        grants.computeIfAbsent(player.getName(), n -> player.addAttachment(owner)).setPermission(node, value);
        player.recalculatePermissions();
    }

    private Player actor() {
        if (actor == null) throw new IllegalArgumentException("Nobody acts yet: join <name> or as <name> first.");
        return player(actor);
    }

    private Player player(String name) {
        Player player = host.server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online.");
        return player;
    }

    /** The online player of that name, else the mob of that type nearest to the acting player. */
    private org.bukkit.entity.Entity target(String name) {
        Player player = host.server.getPlayerExact(name);
        if (player != null) return player;
        org.bukkit.entity.EntityType type = mob(name);
        Location at = actor().getLocation();
        return host.players.entities(actor().getWorld()).stream().filter(e -> e.getType() == type)
                .min(java.util.Comparator.comparingDouble((org.bukkit.entity.Entity e) -> e.getLocation().distanceSquared(at)))
                .orElseThrow(() -> new IllegalArgumentException("No player or " + name + " here."));
    }

    private static org.bukkit.entity.EntityType mob(String name) {
        try {
            return org.bukkit.entity.EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("No player or mob type " + name + ".");
        }
    }

    private static String arg(String[] words, int index) {
        if (words.length <= index) throw new IllegalArgumentException("'" + words[0] + "' needs more arguments.");
        return words[index];
    }

    private static ClickType click(String kind) {
        return switch (kind.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new IllegalArgumentException("click takes left, right, shift or shift-right.");
        };
    }

    private static Location location(String[] words, int from, World world) {
        if (world == null) throw new IllegalArgumentException("No such world.");
        return new Location(world, Double.parseDouble(arg(words, from)), Double.parseDouble(arg(words, from + 1)),
                Double.parseDouble(arg(words, from + 2)));
    }

    private Block block(String[] words) {
        return location(words, 1, actor().getWorld()).getBlock();
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("No material " + name + ".");
        return material;
    }
}
