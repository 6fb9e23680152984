// Stand-in for Minecraft's entity: a position and nothing else.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Entity {

    private double x;
    private double y;
    private double z;

    /**
     * Only stores the coordinates; the game's setPos also moves the bounding box.
     */
    public void setPos(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }
}
