// Stand-in for Minecraft's block: only its default state, which carries its light emission.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {

    private final BlockState defaultState;

    public Block(final int lightEmission) {
        this.defaultState = new BlockState(lightEmission);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
