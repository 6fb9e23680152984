// Stand-in for Minecraft's block position: integer coordinates with value equality, and the
// game's packing into one long (26 bits x, 26 bits z, 12 bits y) that the light engine passes.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {

    // Not final: MutableBlockPos moves them.
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(final Vec3 vec) {
        return containing(vec.x, vec.y, vec.z);
    }

    public static BlockPos of(final long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long asLong() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | y & 0xFFFL;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos above() {
        return new BlockPos(x, y + 1, z);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        // The terms are mixed in another order than in the game's Vec3i hash, which is (y + z *
        // 31) * 31 + x, so hash values differ from the game's, though equal positions still hash
        // alike.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(final int x, final int y, final int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
