package belnedor.sabledynlights.mixin;

import belnedor.sabledynlights.virtual.VirtualLightManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;

/**
 * Lets the block light engine see virtual light as an extra emission, so that it spreads like a
 * real light block's.
 */
@Mixin(BlockLightEngine.class)
public class BlockLightEngineMixin {

    @Inject(method = "getEmission", at = @At("RETURN"), cancellable = true)
    private void sabledynlights$addVirtualEmission(long packedPos, BlockState state, CallbackInfoReturnable<Integer> cir) {
        final int virtual = VirtualLightManager.getVirtualEmission(BlockPos.of(packedPos));
        // A real emitter brighter than the virtual light keeps its own value.
        if (virtual > cir.getReturnValue()) {
            cir.setReturnValue(virtual);
        }
    }
}
