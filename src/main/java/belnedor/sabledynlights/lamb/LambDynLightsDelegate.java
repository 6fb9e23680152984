package belnedor.sabledynlights.lamb;

import dev.lambdaurora.lambdynlights.LambDynLights;

import java.util.Collection;

import net.minecraft.core.BlockPos;

/**
 * The one place that calls LambDynLights, so that the rest of the mod runs without it.
 */
public final class LambDynLightsDelegate {

    private static boolean lambChecked = false;
    private static boolean lambAvailable = false;

    private LambDynLightsDelegate() {
    }

    public static boolean isAvailable() {
        // Probed once: LambDynLights is optional, and its classes are touched only once found.
        if (!lambChecked) {
            lambChecked = true;
            try {
                Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
                lambAvailable = true;
            } catch (Throwable ignored) {
            }
        }
        return lambAvailable;
    }

    /**
     * Every light source LambDynLights tracks. Its only caller has checked {@link #isAvailable()}.
     */
    public static Collection<?> getActiveSources() {
        return LambDynLights.get().getLightSources();
    }

    /**
     * LambDynLights' dynamic light at a world position, or 0 when it is absent.
     */
    public static int getDynamicLightLevel(BlockPos pos) {
        if (!isAvailable()) {
            return 0;
        }
        return LambDynLights.getDynamicLightLevel(pos);
    }
}
