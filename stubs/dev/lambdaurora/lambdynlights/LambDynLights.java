// A small working replacement for LambDynLights: it keeps the light sources that the example or a
// test adds, and computes the dynamic light at a block from them.
package dev.lambdaurora.lambdynlights;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class LambDynLights {

    private static final LambDynLights INSTANCE = new LambDynLights();

    private final Set<DynamicLightSource> sources = new LinkedHashSet<>();

    private LambDynLights() {
    }

    public static LambDynLights get() {
        return INSTANCE;
    }

    /** The live set: sources are added to it and removed from it directly. */
    public Set<DynamicLightSource> getLightSources() {
        return sources;
    }

    /**
     * The brightest enabled source, lessened by one for each block of taxicab distance, as block
     * light spreads in the game; 0 when none reaches the block.
     */
    public static int getDynamicLightLevel(final BlockPos pos) {
        int level = 0;
        for (final DynamicLightSource source : INSTANCE.sources) {
            if (source.isDynamicLightEnabled()) {
                final BlockPos at = BlockPos.containing(source.getDynamicLightX(), source.getDynamicLightY(), source.getDynamicLightZ());
                final int distance = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
                level = Math.max(level, source.getLuminance() - distance);
            }
        }
        return level;
    }
}
