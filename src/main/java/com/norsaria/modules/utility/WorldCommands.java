/*
 * Registers four commands that change time or weather in a single world, all built by one helper.
 * The target world comes from the first argument or, with none, the sending player's own world.
 * The action then runs, an optional broadcast goes to that world's players, and the sender gets a
 * confirmation plus, for a player, a sound. Times and durations are read from the module config
 * each time a command runs.
 */
package com.norsaria.modules.utility;

import com.norsaria.text.Text;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/** Time and weather control: {@code /day}, {@code /night}, {@code /sun}, {@code /rain}. */
final class WorldCommands {

    private final UtilityModule module;

    WorldCommands(UtilityModule module) {
        this.module = module;
    }

    void register() {
        world("day",
                world -> world.setTime(module.config().getLong("time.day", 1000)));
        world("night",
                world -> world.setTime(module.config().getLong("time.night", 13000)));
        world("sun", world -> {
            world.setStorm(false);
            world.setThundering(false);
            // Config seconds are clamped to at least 1 and multiplied by 20 to give ticks, so 600
            // becomes 12000 and 0 or a negative value becomes 20.
            int seconds = Math.max(1, module.config().getInt("weather.clear-duration-seconds", 600));
            world.setClearWeatherDuration(seconds * 20);
        }, "clearweather");
        world("rain", world -> {
            world.setStorm(true);
            int seconds = Math.max(1, module.config().getInt("weather.rain-duration-seconds", 600));
            world.setWeatherDuration(seconds * 20);
        }, "storm");
    }

    /** A command that applies {@code action} to a world (own, or {@code <world>} argument). */
    private void world(String name, Consumer<World> action,
                       String... aliases) {
        // The permission node is core.<name>, for example core.sun.
        module.cmd(name, "core." + name)
                .aliases(aliases)
                .executor((sender, label, args) -> {
                    World world = resolve(sender, args);
                    if (world == null) {
                        // With no argument, a null world means the sender is not a player, so
                        // usage is shown. With an argument, it means no loaded world has that
                        // name.
                        if (args.length == 0) {
                            module.usage(sender, "world", label);
                        } else {
                            module.msg(sender, "world-not-found", Text.ph("world", args[0]));
                            if (sender instanceof Player p) module.play(p, "error");
                        }
                        return;
                    }
                    action.accept(world);

                    // Message keys come from the command name, for example world-rain and
                    // world-rain-broadcast.
                    String key = "world-" + name;
                    if (module.config().getBoolean("time.broadcast", false)) {
                        // Only players in the affected world get the broadcast; a player sender in
                        // that world gets it as well as the confirmation.
                        for (Player player : world.getPlayers())
                            module.msg(player, key + "-broadcast", Text.ph("player", sender.getName()));
                    }
                    module.msg(sender, key, Text.ph("world", world.getName()));
                    if (sender instanceof Player p) module.play(p, "world");
                })
                .completer((sender, args) -> args.length == 1
                        ? Bukkit.getWorlds().stream().map(WorldInfo::getName).toList()
                        : List.<String>of())
                .register();
    }

    private static World resolve(CommandSender sender, String[] args) {
        // Arguments after the first are ignored; an unknown name gives null.
        if (args.length > 0) return Bukkit.getWorld(args[0]);
        return sender instanceof Player player ? player.getWorld() : null;
    }
}
