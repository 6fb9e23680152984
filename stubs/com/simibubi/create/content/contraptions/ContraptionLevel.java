// Stand-in for the level that Create wraps around a contraption's blocks to render them: it holds
// their own light in contraption-local space and the contraption entity that carries them.
package com.simibubi.create.content.contraptions;

import net.minecraft.client.multiplayer.ClientLevel;

public class ContraptionLevel extends ClientLevel {

    private final AbstractContraptionEntity contraption;

    public ContraptionLevel(final AbstractContraptionEntity contraption) {
        this.contraption = contraption;
    }
}
