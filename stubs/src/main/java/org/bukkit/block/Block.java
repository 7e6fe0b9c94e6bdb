// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }
    /** What breaking it drops: one of itself, nothing for air. */
    public Collection<ItemStack> getDrops() { return getType().isAir() ? List.of() : List.of(new ItemStack(getType())); }

    public Block getRelative(BlockFace face) { return new Block(world, x + face.dx, y + face.dy, z + face.dz); }

    /** Full sky light where nothing stands above the block. */
    public int getLightFromSky() { return y > world.getHighestBlockYAt(getLocation()) ? 15 : 0; }

    /** A block of redstone powers itself and its neighbours; nothing else gives power here. */
    public int getBlockPower() {
        if (getType() == Material.REDSTONE_BLOCK) return 15;
        for (BlockFace f : BlockFace.values()) if (getRelative(f).getType() == Material.REDSTONE_BLOCK) return 15;
        return 0;
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(x, y, z); }
}
