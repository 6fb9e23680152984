// Stand-in for Minecraft's light engine: it only records each position it is asked to recheck.
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {

    public final List<BlockPos> checked = new ArrayList<>();

    public void checkBlock(final BlockPos pos) {
        checked.add(pos);
    }
}
