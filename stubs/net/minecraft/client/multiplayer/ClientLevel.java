// Stand-in for Minecraft's client level: it answers the block light it was given per position and
// the chunk columns it was told are unloaded. It computes no light of its own.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel implements BlockAndTintGetter {

    private final Map<BlockPos, Integer> blockLight = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public void setBlockLight(final BlockPos pos, final int light) {
        blockLight.put(pos, light);
    }

    public void unloadChunk(final int chunkX, final int chunkZ) {
        unloadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        // Sky light is not modelled: the mod reads block light only.
        return layer == LightLayer.BLOCK ? blockLight.getOrDefault(pos, 0) : 0;
    }

    public boolean hasChunkAt(final BlockPos pos) {
        return !unloadedChunks.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    private static long chunkKey(final int chunkX, final int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }
}
