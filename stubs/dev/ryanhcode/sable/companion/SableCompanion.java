// Stand-in for Sable's companion API (Sable is a physics engine and is not rebuilt): it answers
// from the sub-levels that the example or a test adds to it.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class SableCompanion {

    public static final SableCompanion INSTANCE = new SableCompanion();

    public final List<SubLevelAccess> subLevels = new ArrayList<>();

    private SableCompanion() {
    }

    /** The sub-level whose plot region holds the chunk column, or null. */
    public SubLevelAccess getContaining(final ClientLevel level, final int chunkX, final int chunkZ) {
        for (final SubLevelAccess subLevel : subLevels) {
            final BlockPos min = subLevel.plotMin;
            final BlockPos max = subLevel.plotMax;
            if (chunkX >= min.getX() >> 4 && chunkX <= max.getX() >> 4 && chunkZ >= min.getZ() >> 4 && chunkZ <= max.getZ() >> 4) {
                return subLevel;
            }
        }
        return null;
    }

    /** An entity carried by a sub-level stands in that sub-level's plot region. */
    public SubLevelAccess getContaining(final Entity entity) {
        final BlockPos pos = entity.blockPosition();
        return getContaining(null, pos.getX() >> 4, pos.getZ() >> 4);
    }

    public List<SubLevelAccess> getAllIntersecting(final ClientLevel level, final BoundingBox3dc box) {
        final List<SubLevelAccess> found = new ArrayList<>();
        for (final SubLevelAccess subLevel : subLevels) {
            final BoundingBox3dc b = subLevel.boundingBox();
            if (b.minX() < box.maxX() && b.maxX() > box.minX() && b.minY() < box.maxY() && b.maxY() > box.minY()
                    && b.minZ() < box.maxZ() && b.maxZ() > box.minZ()) {
                found.add(subLevel);
            }
        }
        return found;
    }
}
