// Stand-in for Minecraft's block state: only the light it emits.
package net.minecraft.world.level.block.state;

public final class BlockState {

    private final int lightEmission;

    public BlockState(final int lightEmission) {
        this.lightEmission = lightEmission;
    }

    public int getLightEmission() {
        return lightEmission;
    }
}
