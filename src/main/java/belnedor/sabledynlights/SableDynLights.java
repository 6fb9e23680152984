package belnedor.sabledynlights;

import belnedor.sabledynlights.virtual.VirtualLightManager;
import belnedor.sabledynlights.virtual.VirtualSableLightManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mod's start: NeoForge constructs it on the client only, and it hooks both light managers to
 * the client tick and to leaving the world.
 */
@Mod(value = "sabledynlights", dist = Dist.CLIENT)
public final class SableDynLights {

    public SableDynLights() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            VirtualLightManager.onClientTick();
            VirtualSableLightManager.onClientTick();
        });
        // The Sable manager clears its own owners and resets its state first; VirtualLightManager
        // then rechecks whatever is left lit and empties its maps.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            VirtualSableLightManager.clearAll();
            VirtualLightManager.clearAll();
        });
    }
}
