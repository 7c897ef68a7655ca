// Stand-in for Paper's org.bukkit.entity.Player: only the members NorsaRia calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {

    /** Paper's spigot() face of a player. */
    interface Spigot {
        /**
         * Spigot is an interface in this stub, while in Bukkit it is a nested class whose methods
         * the server's own player class overrides.
         */
        void respawn();
    }

    Spigot spigot();

    PlayerProfile getPlayerProfile();

    InetSocketAddress getAddress();

    int getPing();

    String getClientBrandName();

    void kick(Component message);

    void kick(Component message, PlayerKickEvent.Cause cause);

    Component displayName();

    void displayName(Component name);

    void damageItemStack(EquipmentSlot slot, int amount);

    boolean performCommand(String command);

    void chat(String message);

    void updateCommands();

    void updateInventory();

    Component playerListName();

    void playerListName(Component name);

    boolean canSee(Player player);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void showEntity(Plugin plugin, Entity entity);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    boolean breakBlock(Block block);

    void playPickupItemAnimation(Item item, int quantity);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean flying);

    void setFlySpeed(float speed);

    void setWalkSpeed(float speed);

    void setSleepingIgnored(boolean ignored);

    int getFoodLevel();

    void setFoodLevel(int level);

    float getSaturation();

    void setSaturation(float saturation);

    void setExhaustion(float exhaustion);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    int getExpToLevel();

    void giveExp(int amount, boolean applyMending);

    int calculateTotalExperiencePoints();

    void setExperienceLevelAndProgress(int totalPoints);

    long getPlayerTime();

    long getPlayerTimeOffset();

    boolean isPlayerTimeRelative();

    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    void setPlayerWeather(WeatherType type);

    void resetPlayerWeather();
}
