package belnedor.sabledynlights.mixin;

import belnedor.sabledynlights.util.WorldPosResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lets blocks rendered inside sub-levels and contraptions take the light of the world around them.
 */
@Mixin(LevelRenderer.class)
public class LevelRendererMixin {

    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true)
    private static void sabledynlights$combineWorldLight(BlockAndTintGetter level, BlockState state, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Packed light holds sky light from bit 20 and block light from bit 4; only block light
        // is replaced.
        final int packed = cir.getReturnValue();
        final int blockLight = packed >> 4 & 0xFFFF;
        final int combined = WorldPosResolver.getCombinedWorldLight(level, pos, blockLight);
        if (combined != blockLight) {
            cir.setReturnValue(packed & 0xFFFF0000 | combined << 4);
        }
    }
}
