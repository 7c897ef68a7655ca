// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import org.bukkit.World;
import org.bukkit.entity.Entity;

/** A 16 by 16 column of a {@link HostWorld}; always loaded. */
public final class HostChunk {

    private final HostWorld world;
    private final int x;
    private final int z;

    HostChunk(HostWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world.world();
    }

    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(new Entity[0]);
    }

    @Override
    public boolean equals(Object o) {
        return Stand.backing(o) instanceof HostChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return (world.getName().hashCode() * 31 + x) * 31 + z;
    }

    @Override
    public String toString() {
        return "Chunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
