// Stand-in for Minecraft's read access to a level's blocks and light, as the renderer uses it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter {

    int getBrightness(LightLayer layer, BlockPos pos);
}
