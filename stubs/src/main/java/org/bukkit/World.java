// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import standin.StandInEntity;

/** One flat world: stone below y 63, grass at 63, air above; blocks that were set override it. */
public class World {
    public enum Environment { NORMAL }

    private final String name;
    private final Map<Long, Material> changed = new HashMap<>();
    private final List<Item> droppedItems = new ArrayList<>();
    private final List<LivingEntity> mobs = new ArrayList<>();
    private long time;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Environment getEnvironment() { return Environment.NORMAL; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    /** No weather here. */
    public boolean hasStorm() { return false; }
    /**
     * This returns a fixed 0.8 for every position, while the real value depends on biome and
     * height.
     */
    public double getTemperature(int x, int y, int z) { return 0.8; }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    public Material getTypeAt(int x, int y, int z) {
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        if (y < getMinHeight()) return Material.AIR;
        return y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) { changed.put(key(x, y, z), type); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(Location l) {
        for (int y = getMaxHeight(); y >= getMinHeight(); y--) {
            if (getTypeAt(l.getBlockX(), y, l.getBlockZ()) != Material.AIR) return y;
        }
        return getMinHeight();
    }

    /** Chunks are always loaded here, so the load completes at once. */
    public CompletableFuture<Chunk> getChunkAtAsync(Location l) {
        return CompletableFuture.completedFuture(new Chunk(this, l.getBlockX() >> 4, l.getBlockZ() >> 4));
    }

    /** Living mobs other than players. */
    public List<LivingEntity> getMobs() { return mobs; }

    /** Items lying in the world, in the order they were dropped. */
    public List<Item> getDroppedItems() { return droppedItems; }

    public Item dropItem(Location l, ItemStack stack) {
        Item item = StandInEntity.item(l, stack);
        droppedItems.add(item);
        if (Bukkit.getServer().getOut() != null) Bukkit.getServer().getOut().println("[world] dropped " + stack);
        return item;
    }

    /**
     * The offset is always exactly half a block on each axis, while the real method scatters the
     * drop at random within the block.
     */
    public Item dropItemNaturally(Location l, ItemStack stack) { return dropItem(l.clone().add(0.5, 0.5, 0.5), stack); }

    /**
     * This does nothing and reports success, while the real method damages entities and, when
     * asked, breaks blocks and sets fire.
     */
    public boolean createExplosion(Location l, float power, boolean fire, boolean breakBlocks) { return true; }
    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz) {}
    public void playSound(Location l, Sound sound, float volume, float pitch) {}
}
