/*
 * Forwards block-light change notifications to Flywheel's light updater if that library can be
 * found. The updater is looked up by reflection on first use, and calls do nothing when it is
 * missing. Null positions are dropped before any lookup.
 */
package belnedor.sabledynlights.util;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;

/**
 * Tells Flywheel that a world block's effective light may have changed.
 */
public final class LightUpdateNotifier {

    private static Method flywheelUpdateMethod;
    private static Object flywheelUpdater;
    /**
     * This is set before the lookup runs, so a failed lookup is never retried, and a missing
     * handle keeps every later call a no-op.
     */
    private static boolean flywheelChecked = false;

    private LightUpdateNotifier() {
    }

    public static void notifyLightChanged(BlockPos worldPos) {
        if (worldPos == null) {
            return;
        }

        notifyFlywheel(worldPos);
    }

    private static void notifyFlywheel(BlockPos worldPos) {
        // Resolve Flywheel's light updater reflectively once; it is optional.
        if (!flywheelChecked) {
            flywheelChecked = true;
            try {
                final Class<?> updaterCls = Class.forName("dev.engine_room.flywheel.backend.engine.light.LightUpdater");
                // get is static, so it is invoked with a null receiver. If either step fails, one
                // cached handle stays null and notifications are skipped.
                flywheelUpdater = updaterCls.getMethod("get").invoke(null);
                flywheelUpdateMethod = updaterCls.getMethod("onLightUpdate", BlockPos.class);
            } catch (Throwable ignored) {
            }
        }
        if (flywheelUpdateMethod != null && flywheelUpdater != null) {
            try {
                // A failure inside Flywheel is swallowed for this call only, so later
                // notifications still run.
                flywheelUpdateMethod.invoke(flywheelUpdater, worldPos);
            } catch (Throwable ignored) {
            }
        }
    }
}
