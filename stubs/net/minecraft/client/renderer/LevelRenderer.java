// Stand-in for Minecraft's level renderer, the target of LevelRendererMixin: getLightColor packs
// sky light and block light (raised to the block's own emission) as the game does, sky << 20 |
// block << 4, and then answers what the woven mixin makes of it.
package net.minecraft.client.renderer;

import belnedor.sabledynlights.mixin.LevelRendererMixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.MixinWeaving;

public final class LevelRenderer {

    private LevelRenderer() {
    }

    public static int getLightColor(final BlockAndTintGetter level, final BlockState state, final BlockPos pos) {
        final int sky = level.getBrightness(LightLayer.SKY, pos);
        final int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission());
        return MixinWeaving.atReturn(LevelRendererMixin.class, sky << 20 | block << 4, level, state, pos);
    }
}
