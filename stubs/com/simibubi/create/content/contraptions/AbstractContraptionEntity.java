// Stand-in for Create's contraption entity: it carries its blocks from contraption-local space to
// the world by a translation.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.phys.Vec3;

public class AbstractContraptionEntity {

    private final Vec3 anchor;

    public AbstractContraptionEntity(final Vec3 anchor) {
        this.anchor = anchor;
    }

    public Vec3 toGlobalVector(final Vec3 localVec, final float partialTicks) {
        return localVec.add(anchor);
    }
}
