// Stand-in for Minecraft's block light engine, the target of BlockLightEngineMixin: getEmission
// answers the block's own emission, as the game's does, and then what the woven mixin makes of it.
package net.minecraft.world.level.lighting;

import belnedor.sabledynlights.mixin.BlockLightEngineMixin;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.MixinWeaving;

public class BlockLightEngine {

    public int getEmission(final long packedPos, final BlockState state) {
        return MixinWeaving.atReturn(BlockLightEngineMixin.class, state.getLightEmission(), packedPos, state);
    }
}
