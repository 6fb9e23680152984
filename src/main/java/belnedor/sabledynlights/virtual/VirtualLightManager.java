/*
 * Tracks which block positions carry virtual light and asks the client light engine and Flywheel
 * to recheck only positions whose value changed. One map holds the merged main-world footprint of
 * the current tick. A second map keeps a separate footprint for each external owner object,
 * replaced wholesale on each sync. Every update diffs the previous footprint against the new one,
 * so added, changed or removed positions are rechecked and unchanged ones cost nothing. Candidates
 * come from LambDynLights sources plus light-emitting block items held by the local player.
 */
package belnedor.sabledynlights.virtual;

import dev.lambdaurora.lambdynlights.DynamicLightSource;

import belnedor.sabledynlights.lamb.AbstractLambDynamicLightSource;
import belnedor.sabledynlights.lamb.LambDynLightsDelegate;
import belnedor.sabledynlights.util.LightUpdateNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Manages virtual light updates by marking nearby blocks for lighting
 * recalculation when dynamic light sources change position. This simulates
 * real-time lighting without actually placing blocks in the world.
 * <p>
 * This manager also syncs virtual block light into external light systems (including Sable sub-levels).
 * </p>
 */
public final class VirtualLightManager {

    // Merged dynamic-light footprint for the current tick.
    private static final Map<BlockPos, Integer> worldPositions = new HashMap<>();

    // External owners (ex: Sable sub-levels) and their currently applied dynamic-light footprint.
    private static final Map<Object, Map<BlockPos, Integer>> externalPositions = new HashMap<>();

    private VirtualLightManager() {
    }

    /**
     * Returns virtual block-light emission currently present at the provided world position.
     * <p>
     * This checks both the main world map and all external owner maps (including Sable sub-levels).
     * </p>
     */
    public static int getVirtualEmission(BlockPos pos) {
        if (pos == null) {
            return 0;
        }

        // The key is looked up unchanged in the main map and in every owner map, and the highest
        // value wins; e.g. world 6 and one owner 11 give 11.
        int max = worldPositions.getOrDefault(pos, 0);
        if (!externalPositions.isEmpty()) {
            for (Map<BlockPos, Integer> group : externalPositions.values()) {
                Integer v = group.get(pos);
                if (v != null && v > max) {
                    max = v;
                }
            }
        }
        return max;
    }

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // Collect candidates and delegate to the list overload.
        onClientTick(collectActiveLightCandidates(mc));
    }

    public static void onClientTick(List<LightCandidate> candidates) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        LevelLightEngine worldLightEngine = level.getLightEngine();
        if (worldLightEngine == null) {
            return;
        }

        Map<BlockPos, Integer> current = new HashMap<>();
        for (LightCandidate candidate : candidates) {
            // Candidates at the same block collapse to the brightest; e.g. luminance 8 and 13 at
            // one position store 13.
            current.merge(candidate.pos(), candidate.luminance(), Math::max);
        }

        // The diff must run before worldPositions is replaced, because it needs last tick's
        // footprint to find removed positions.
        applyDiff(worldPositions, current, worldLightEngine);
        worldPositions.clear();
        worldPositions.putAll(current);
    }

    /**
     * Synchronizes virtual block-light positions for an external owner.
     * Positions are interpreted in that owner's own coordinate space.
     */
    public static void syncExternalPositions(Object owner, Map<BlockPos, Integer> positions) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        final LevelLightEngine lightEngine = level.getLightEngine();
        if (lightEngine == null) {
            return;
        }

        // A new owner starts with an empty previous map, so every incoming position is rechecked
        // on its first sync.
        final Map<BlockPos, Integer> previous = externalPositions.computeIfAbsent(owner, k -> new HashMap<>());
        applyDiff(previous, positions, lightEngine);

        // An empty sync drops the owner entirely; its old positions were already rechecked as
        // removals by the diff above.
        if (positions.isEmpty()) {
            externalPositions.remove(owner);
        } else {
            previous.clear();
            previous.putAll(positions);
        }
    }

    /**
     * Clears all virtual light positions registered for one external owner.
     */
    public static void clearExternalPositions(Object owner) {
        // The owner is removed first, so it stops contributing to getVirtualEmission even when no
        // light engine is available for the rechecks.
        final Map<BlockPos, Integer> previous = externalPositions.remove(owner);
        if (previous == null || previous.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        final LevelLightEngine lightEngine = level != null ? level.getLightEngine() : null;
        if (lightEngine == null) {
            return;
        }

        for (BlockPos pos : previous.keySet()) {
            try {
                lightEngine.checkBlock(pos);
                LightUpdateNotifier.notifyLightChanged(pos);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears all virtual markers in both world and external systems.
     */
    public static void clearAll() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        final LevelLightEngine lightEngine = level != null ? level.getLightEngine() : null;

        // Without a level the rechecks are skipped, but both maps are still emptied below.
        if (lightEngine != null) {
            for (BlockPos pos : worldPositions.keySet()) {
                try {
                    lightEngine.checkBlock(pos);
                    LightUpdateNotifier.notifyLightChanged(pos);
                } catch (Throwable ignored) {
                }
            }

            for (Map<BlockPos, Integer> group : externalPositions.values()) {
                for (BlockPos pos : group.keySet()) {
                    try {
                        lightEngine.checkBlock(pos);
                        LightUpdateNotifier.notifyLightChanged(pos);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        worldPositions.clear();
        externalPositions.clear();
    }

    /**
     * Rechecks every position that is new or whose value differs, then every position that
     * vanished. E.g. previous {A:10, B:7} and current {A:12, C:5} recheck A, C and B. A failing
     * recheck is swallowed so the remaining ones still run.
     */
    private static void applyDiff(Map<BlockPos, Integer> previous, Map<BlockPos, Integer> current, LevelLightEngine lightEngine) {
        for (Map.Entry<BlockPos, Integer> entry : current.entrySet()) {
            Integer old = previous.get(entry.getKey());
            if (!entry.getValue().equals(old)) {
                try {
                    lightEngine.checkBlock(entry.getKey());
                    LightUpdateNotifier.notifyLightChanged(entry.getKey());
                } catch (Throwable ignored) {
                }
            }
        }
        for (BlockPos pos : previous.keySet()) {
            if (!current.containsKey(pos)) {
                try {
                    lightEngine.checkBlock(pos);
                    LightUpdateNotifier.notifyLightChanged(pos);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * One light source for a tick: its block position, its luminance, and the entity behind it
     * when known, otherwise null.
     */
    public record LightCandidate(BlockPos pos, int luminance, Entity entity) {
    }

    public static List<LightCandidate> collectActiveLightCandidates(Minecraft mc) {
        List<LightCandidate> current = new ArrayList<>();

        if (LambDynLightsDelegate.isAvailable()) {
            Collection<?> sources = LambDynLightsDelegate.getActiveSources();
            if (sources != null && !sources.isEmpty()) {
                for (Object obj : sources) {
                    if (!(obj instanceof DynamicLightSource source)) {
                        continue;
                    }
                    // Disabled sources and those with zero or negative luminance are dropped.
                    if (!source.isDynamicLightEnabled() || source.getLuminance() <= 0) {
                        continue;
                    }

                    // containing floors each coordinate; e.g. (3.7, 64.2, -0.5) becomes (3, 64,
                    // -1).
                    BlockPos pos = BlockPos.containing(
                            source.getDynamicLightX(),
                            source.getDynamicLightY(),
                            source.getDynamicLightZ()
                    );
                    current.add(new LightCandidate(pos, source.getLuminance(), resolveEntity(obj)));
                }
            }
        }

        // Light-emitting block items held by the local player.
        if (mc.player != null) {
            // The brighter hand counts; e.g. main hand 14 and off hand 0 give 14. The candidate is
            // placed one block above the player's block position, and a duplicate of a
            // LambDynLights source there is later merged by max.
            int playerLight = Math.max(getLightEmission(mc.player.getMainHandItem()), getLightEmission(mc.player.getOffhandItem()));
            if (playerLight > 0) {
                current.add(new LightCandidate(mc.player.blockPosition().above(), playerLight, mc.player));
            }
        }

        return current;
    }

    /**
     * Gives the source itself when it is an entity, the tracked entity for an
     * AbstractLambDynamicLightSource, and null otherwise.
     */
    private static Entity resolveEntity(Object source) {
        if (source instanceof Entity entity) {
            return entity;
        }
        if (source instanceof AbstractLambDynamicLightSource abstractSource) {
            return abstractSource.getTrackedEntity();
        }
        return null;
    }

    /**
     * Only block items count, using the default state of their block; other items and null or
     * empty stacks give 0.
     */
    private static int getLightEmission(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.getItem() instanceof BlockItem blockItem) {
            return blockItem.getBlock().defaultBlockState().getLightEmission();
        }
        return 0;
    }
}
