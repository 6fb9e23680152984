// Stand-in for Flywheel's light updater (Flywheel is a renderer and is not rebuilt): it only
// records the positions it is told of.
package dev.engine_room.flywheel.backend.engine.light;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class LightUpdater {

    private static final LightUpdater INSTANCE = new LightUpdater();

    public final List<BlockPos> updated = new ArrayList<>();

    private LightUpdater() {
    }

    public static LightUpdater get() {
        return INSTANCE;
    }

    public void onLightUpdate(final BlockPos pos) {
        updated.add(pos);
    }
}
