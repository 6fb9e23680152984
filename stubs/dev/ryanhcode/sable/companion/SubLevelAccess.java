// Stand-in for a Sable sub-level: its blocks stand between plotMin and plotMax in a plot region of
// the same level (local space), and its pose carries them into the world.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class SubLevelAccess {

    public final BlockPos plotMin;
    public final BlockPos plotMax;
    private final UUID id = UUID.randomUUID();
    private final Pose3dc pose;

    public SubLevelAccess(final BlockPos plotMin, final BlockPos plotMax, final Vec3 plotToWorld) {
        this.plotMin = plotMin;
        this.plotMax = plotMax;
        this.pose = new Pose3dc(plotToWorld);
    }

    public UUID getUniqueId() {
        return id;
    }

    public Pose3dc logicalPose() {
        return pose;
    }

    /** In world space: the blocks' corners carried by the pose. */
    public BoundingBox3dc boundingBox() {
        final Vec3 min = pose.transformPosition(new Vec3(plotMin.getX(), plotMin.getY(), plotMin.getZ()));
        final Vec3 max = pose.transformPosition(new Vec3(plotMax.getX() + 1, plotMax.getY() + 1, plotMax.getZ() + 1));
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }
}
