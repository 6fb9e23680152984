// Stand-in for Sable's read-only pose: a translation from local (plot) space to world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public final class Pose3dc {

    private final Vec3 translation;

    public Pose3dc(final Vec3 translation) {
        this.translation = translation;
    }

    public Vec3 transformPosition(final Vec3 local) {
        return local.add(translation);
    }

    public Vec3 transformPositionInverse(final Vec3 world) {
        return world.subtract(translation);
    }
}
