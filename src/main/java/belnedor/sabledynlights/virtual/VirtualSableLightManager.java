package belnedor.sabledynlights.virtual;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Bridges dynamic and static block light sources on Sable sub-levels into external virtual light storage.
 *
 * <p>
 * Each client tick, LambDynLights reports active dynamic-light sources in world coordinates.
 * This manager:
 * <ul>
 *     <li>converts those world positions to sub-level-local coordinates,</li>
 *     <li>stores them in {@link VirtualLightManager} under per-sublevel owners,</li>
 *     <li>periodically rebuilds a cache of static emitters placed on sub-level exteriors</li>
 *     <li>cleans stale markers when moving objects, when sources move, or when they disappear.</li>
 * </ul>
 * </p>
 */
public final class VirtualSableLightManager {

    /**
     * Extra radius used when querying candidate sub-levels near a light source.
     */
    private static final double QUERY_MARGIN = 1.0D;

    /**
     * Minimum delay between static emitter scans. Dynamic lights are updated every tick and don't use this; static
     * emitters only refresh every {@value #STATIC_SCAN_INTERVAL_MILLIS}ms.
     */
    private static final long STATIC_SCAN_INTERVAL_MILLIS = 500L;

    /**
     * Chebyshev radius around the player used to find sub-levels worth scanning for static emitters. Sub-levels whose
     * bounds don't intersect this box are skipped.
     */
    private static final double STATIC_SCAN_ENUMERATION_RADIUS = 192.0D;

    /**
     * Number of blocks beyond the sub-level's bounding box at which the exterior shell is scanned.
     */
    private static final int SHELL_MARGIN = 1;

    /**
     * Hard cap on the number of blocks examined per sub-level during an exterior scan. If exhausted,
     * the scan of that sub-level stops early.
     */
    private static final int MAX_SHELL_SAMPLES_PER_SUBLEVEL = 4096;

    /**
     * Owners that received virtual-light entries in the previous tick.
     * Used to clear entries that no longer exist in the current collection.
     */
    private static final Set<UUID> activeOwners = new HashSet<>();

    /**
     * Sentinel owner for world-space copies of lights carried inside sub-levels. Its object
     * identity keeps it apart from the UUID owners.
     */
    private static final Object WORLD_BRIDGE_OWNER = new Object();

    /**
     * The cache is always replaced whole, never mutated, so the merge loop reads one complete
     * scan.
     */
    private static Map<UUID, Map<BlockPos, Integer>> staticLightCache = new HashMap<>();
    private static long lastStaticScanMillis = 0L;

    private VirtualSableLightManager() {
    }

    /**
     * Called once per client tick to update virtual placements.
     *
     * <p>
     * Algorithm:
     * <ul>
     *     <li>collect active world-space light sources,</li>
     *     <li>compute world-space AABBs around each source,</li>
     *     <li>query intersecting sub-levels and cache per-sublevel local block positions,</li>
     *     <li>sync the computed positions to VirtualLightManager per sub-level owner,</li>
     *     <li>clear previously active owners that no longer receive any lights.</li>
     * </ul>
     */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // Collect candidates and delegate to the list overload.
        onClientTick(VirtualLightManager.collectActiveLightCandidates(mc));
    }

    public static void onClientTick(List<VirtualLightManager.LightCandidate> candidates) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        Map<UUID, Map<BlockPos, Integer>> perSubLevel = new HashMap<>();
        Map<BlockPos, Integer> worldBridgePositions = new HashMap<>();

        collectDynamicLight(level, candidates, perSubLevel, worldBridgePositions);
        // Synced every tick even when empty, so last tick's bridge markers get rechecked and the
        // owner is dropped.
        VirtualLightManager.syncExternalPositions(WORLD_BRIDGE_OWNER, worldBridgePositions);

        refreshStaticCacheIfDue(level, mc);

        // Merge the cached static emissions in; unchanged entries trigger no light checks when synced.
        for (Map.Entry<UUID, Map<BlockPos, Integer>> entry : staticLightCache.entrySet()) {
            // A sub-level with only static emitters still becomes an active owner this tick.
            final Map<BlockPos, Integer> target = perSubLevel.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
            for (Map.Entry<BlockPos, Integer> e : entry.getValue().entrySet()) {
                // The merge writes into maps built this tick, so the cached maps are never
                // altered.
                target.merge(e.getKey(), e.getValue(), Math::max);
            }
        }

        for (Map.Entry<UUID, Map<BlockPos, Integer>> entry : perSubLevel.entrySet()) {
            VirtualLightManager.syncExternalPositions(entry.getKey(), entry.getValue());
        }

        // Owners lit last tick but not now are cleared explicitly, because syncExternalPositions
        // runs only for owners present in perSubLevel.
        for (UUID previousOwner : activeOwners) {
            if (!perSubLevel.containsKey(previousOwner)) {
                VirtualLightManager.clearExternalPositions(previousOwner);
            }
        }

        // Rebuilt only after the loop above has read the previous set.
        activeOwners.clear();
        activeOwners.addAll(perSubLevel.keySet());
    }

    /**
     * Clears all current virtual placements and resets internal state.
     */
    public static void clearAll() {
        if (!activeOwners.isEmpty()) {
            for (UUID owner : activeOwners) {
                VirtualLightManager.clearExternalPositions(owner);
            }
            activeOwners.clear();
        }

        // The bridge owner is never in activeOwners, so it is cleared separately.
        VirtualLightManager.clearExternalPositions(WORLD_BRIDGE_OWNER);
        staticLightCache = new HashMap<>();
        // Zero means "never scanned" and forces a scan on the next tick.
        lastStaticScanMillis = 0L;
    }

    private static void collectDynamicLight(ClientLevel level, List<VirtualLightManager.LightCandidate> candidates, Map<UUID, Map<BlockPos, Integer>> perSubLevel, Map<BlockPos, Integer> worldBridgePositions) {
        if (candidates.isEmpty()) {
            return;
        }

        for (VirtualLightManager.LightCandidate candidate : candidates) {
            BlockPos pos = candidate.pos();
            int luminance = candidate.luminance();

            SubLevelAccess containingSubLevel = null;
            // Candidates without an entity, or whose lookup fails or finds nothing, fall through
            // to the intersection query below.
            if (candidate.entity() != null) {
                try {
                    containingSubLevel = SableCompanion.INSTANCE.getContaining(candidate.entity());
                } catch (Throwable ignored) {
                }
            }

            if (containingSubLevel != null) {
                // Entity is inside a sub-level: keep its position as local and bridge it to world space.
                perSubLevel.computeIfAbsent(containingSubLevel.getUniqueId(), k -> new HashMap<>()).merge(pos, luminance, Math::max);

                try {
                    Vec3 worldVec = containingSubLevel.logicalPose().transformPosition(Vec3.atCenterOf(pos));
                    // The world-space copy also lets main-world blocks outside the sub-level
                    // receive this light.
                    worldBridgePositions.merge(BlockPos.containing(worldVec), luminance, Math::max);
                } catch (Throwable ignored) {
                }
                continue;
            }

            // Construct a working bounding box around the source.
            // The margin ensures the box captures sub-level faces even when the source is just outside the surface.
            BoundingBox3d queryBox = new BoundingBox3d(pos).expand(luminance + QUERY_MARGIN);

            Iterable<? extends SubLevelAccess> subLevels;
            try {
                subLevels = SableCompanion.INSTANCE.getAllIntersecting(level, queryBox);
            } catch (Throwable ignored) {
                // Optional integration: don't break gameplay/rendering when Sable is absent or not ready.
                continue;
            }
            if (subLevels == null) {
                continue;
            }

            for (SubLevelAccess subLevel : subLevels) {
                BlockPos localPos;
                try {
                    // Transform source center into local sub-level space.
                    // This keeps data relative to the moving sub-level instead of absolute world coordinates.
                    Vec3 localVec = subLevel.logicalPose().transformPositionInverse(Vec3.atCenterOf(pos));
                    localPos = BlockPos.containing(localVec);
                } catch (final Throwable ignored) {
                    continue;
                }

                // A source near several sub-levels adds a separate local entry to each one.
                perSubLevel.computeIfAbsent(subLevel.getUniqueId(), k -> new HashMap<>()).merge(localPos, luminance, Math::max);
            }
        }
    }

    /**
     * Re-enumerates sub-levels near the player and rescans their exteriors every
     * {@value #STATIC_SCAN_INTERVAL_MILLIS}ms, replacing {@link #staticLightCache}.
     */
    private static void refreshStaticCacheIfDue(ClientLevel level, Minecraft mc) {
        long now = System.currentTimeMillis();
        // Zero bypasses the interval. Otherwise, with a last scan at 10000, scans are skipped
        // until now reaches 10500. If the clock steps back, scans pause until it passes that mark
        // again.
        if (lastStaticScanMillis != 0L && now < lastStaticScanMillis + STATIC_SCAN_INTERVAL_MILLIS) {
            return;
        }
        // Stamped before the Sable query, so a failing or null enumeration keeps the old cache and
        // retries only after the interval.
        lastStaticScanMillis = now;

        if (mc.player == null) {
            // With no player, static emitters are dropped entirely.
            staticLightCache = new HashMap<>();
            return;
        }

        BoundingBox3d enumerationBox = new BoundingBox3d(mc.player.blockPosition())
                .expand(STATIC_SCAN_ENUMERATION_RADIUS);

        final Iterable<? extends SubLevelAccess> nearbySubLevels;
        try {
            nearbySubLevels = SableCompanion.INSTANCE.getAllIntersecting(level, enumerationBox);
        } catch (Throwable ignored) {
            return;
        }
        if (nearbySubLevels == null) {
            return;
        }

        final Map<UUID, Map<BlockPos, Integer>> newCache = new HashMap<>();
        for (SubLevelAccess subLevel : nearbySubLevels) {
            Map<BlockPos, Integer> found = scanExteriorShell(level, subLevel);
            // Sub-levels with no emitters are left out, so the static merge does not turn them
            // into owners.
            if (!found.isEmpty()) {
                newCache.put(subLevel.getUniqueId(), found);
            }
        }
        staticLightCache = newCache;
    }

    /**
     * Scans the six shell planes around {@code subLevel}'s bounding box and returns block-light emissions found as
     * sub-level-local positions, merged with `Math::max` on any duplicates (blocks shared by two planes).
     */
    private static Map<BlockPos, Integer> scanExteriorShell(ClientLevel level, SubLevelAccess subLevel) {
        final Map<BlockPos, Integer> found = new HashMap<>();

        final BoundingBox3dc box;
        final Pose3dc pose;
        try {
            box = subLevel.boundingBox();
            pose = subLevel.logicalPose();
        } catch (Throwable ignored) {
            return found;
        }
        if (box == null || pose == null) {
            return found;
        }

        // Floor first, then apply the margin. A min of -3.2 gives -4, then -5; a max of 7.9 gives
        // 7, then 8.
        final int minX = (int) Math.floor(box.minX()) - SHELL_MARGIN;
        final int minY = (int) Math.floor(box.minY()) - SHELL_MARGIN;
        final int minZ = (int) Math.floor(box.minZ()) - SHELL_MARGIN;
        final int maxX = (int) Math.floor(box.maxX()) + SHELL_MARGIN;
        final int maxY = (int) Math.floor(box.maxY()) + SHELL_MARGIN;
        final int maxZ = (int) Math.floor(box.maxZ()) + SHELL_MARGIN;

        // A one-element array lets all six faces share one budget of 4096 samples. On large
        // sub-levels, later faces may get none.
        final int[] budget = new int[] { MAX_SHELL_SAMPLES_PER_SUBLEVEL };

        // Two X planes (full Y and Z extent).
        scanFace(level, pose, found, budget, minX, minX, minY, maxY, minZ, maxZ);
        scanFace(level, pose, found, budget, maxX, maxX, minY, maxY, minZ, maxZ);
        // Two Y planes.
        scanFace(level, pose, found, budget, minX, maxX, minY, minY, minZ, maxZ);
        scanFace(level, pose, found, budget, minX, maxX, maxY, maxY, minZ, maxZ);
        // Two Z planes.
        scanFace(level, pose, found, budget, minX, maxX, minY, maxY, minZ, minZ);
        scanFace(level, pose, found, budget, minX, maxX, minY, maxY, maxZ, maxZ);

        return found;
    }

    /**
     * Iterates an axis-aligned rectangular region of world-space block positions and records any
     * positive block-light values into {@code out} (converted to local-space block positions via the
     * provided pose's inverse transform).
     * <p>
     * Columns whose chunk is not loaded on the client are skipped without sampling.
     * Decrements {@code budget[0]} and stops early when exhausted.
     */
    private static void scanFace(ClientLevel level, Pose3dc pose, Map<BlockPos, Integer> out, int[] budget, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        if (budget[0] <= 0) {
            return;
        }

        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos columnCheck = new BlockPos.MutableBlockPos();

        // Loaded state depends only on x and z, so one check at minY covers the whole column.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Skip columns whose chunk isn't loaded on the client.
                if (!level.hasChunkAt(columnCheck.set(x, minY, z))) {
                    continue;
                }

                for (int y = minY; y <= maxY; y++) {
                    // Post-decrement: each sampled block costs one unit. The counter may end at
                    // -1, which later faces also treat as exhausted.
                    if (budget[0]-- <= 0) {
                        return;
                    }

                    cursor.set(x, y, z);
                    int brightness = level.getBrightness(LightLayer.BLOCK, cursor);

                    if (brightness <= 0) {
                        continue;
                    }

                    try {
                        // Stored in local space so the cached entry follows the moving sub-level
                        // between scans.
                        Vec3 localVec = pose.transformPositionInverse(Vec3.atCenterOf(cursor));
                        out.merge(BlockPos.containing(localVec), brightness, Math::max);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
