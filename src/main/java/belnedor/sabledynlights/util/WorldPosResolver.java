/*
 * Maps a block position given in some level's own coordinates to an absolute client-world
 * position. It tries Sable's sub-level pose first, then a Create contraption's global-vector
 * conversion found by reflection, and uses the result to raise a light value with dynamic and
 * world block light. Each resolver returns its input instance unchanged when it cannot map the
 * position, so callers detect success by reference comparison. Reflection lookups are cached per
 * level class in concurrent maps, and every failure falls back to the input position instead of
 * throwing.
 */
package belnedor.sabledynlights.util;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import belnedor.sabledynlights.lamb.LambDynLightsDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves local/contraption/sublevel block positions to world block positions.
 */
public final class WorldPosResolver {

    /**
     * Holds, per level class, the first public toGlobalVector with one or two parameters or
     * one-parameter toGlobalPos found. An empty Optional is cached too, so classes without such a
     * method are not rescanned.
     */
    private static final ConcurrentMap<Class<?>, Optional<Method>> TO_GLOBAL_VEC_METHODS = new ConcurrentHashMap<>();
    /**
     * Holds, per level class, the declared fields whose declared type could hold a contraption
     * entity; the array may be empty.
     */
    private static final ConcurrentMap<Class<?>, Field[]> DECLARED_FIELDS_CACHE = new ConcurrentHashMap<>();

    private WorldPosResolver() {
    }

    /**
     * Combines current world light with external dynamic light at the given world position.
     */
    public static int getCombinedWorldLight(final BlockAndTintGetter level, final BlockPos pos, final int currentLight) {
        // Block light 15 is already the maximum, so resolution is skipped; e.g. 15 is returned at
        // once.
        if (pos == null || currentLight >= 15) {
            return currentLight;
        }

        final BlockPos worldPos = resolveWorldPos(level, pos);

        int dynamicLight = LambDynLightsDelegate.getDynamicLightLevel(worldPos);
        int worldStaticLight = 0;

        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel mainWorld = minecraft.level;
        // World static light is read only when resolveWorldPos produced a different instance,
        // meaning the position was mapped out of a sub-level or contraption.
        if (mainWorld != null && worldPos != pos) {
            try {
                worldStaticLight = mainWorld.getBrightness(LightLayer.BLOCK, worldPos);
            } catch (final Throwable ignored) {
                // Avoid breaking rendering if a modded level/world access throws.
            }
        }

        // E.g. currentLight 4, world block light 9 and dynamic light 12 give max(4, max(9, 12)) =
        // 12.
        final int maxExternal = Math.max(worldStaticLight, dynamicLight);

        return Math.max(currentLight, maxExternal);
    }

    /**
     * Resolves a level position (world/sublevel/contraption local) to an absolute world position.
     */
    public static BlockPos resolveWorldPos(final BlockAndTintGetter level, final BlockPos pos) {
        if (level == null || pos == null) {
            return pos;
        }
        try {
            // Sable is tried before Create; the reference check tells a mapped result from the
            // unchanged input.
            final BlockPos sablePos = getSableWorldPos(level, pos);
            if (sablePos != pos) {
                return sablePos;
            }

            final BlockPos createPos = getCreateWorldPos(level, pos);
            if (createPos != pos) {
                return createPos;
            }

            return pos;
        } catch (final Throwable ignored) {
            return pos;
        }
    }

    private static BlockPos getSableWorldPos(final BlockAndTintGetter level, final BlockPos plotPos) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel mainLevel = minecraft.level;

        // Only positions read through the main client level itself are treated as sub-level plot
        // positions.
        if (mainLevel == null || level != mainLevel) {
            return plotPos;
        }

        try {
            // >> 4 turns block coordinates into chunk coordinates, e.g. x = 37 gives chunk 2 and x
            // = -1 gives chunk -1.
            final SubLevelAccess subLevel = SableCompanion.INSTANCE.getContaining(
                    mainLevel,
                    plotPos.getX() >> 4,
                    plotPos.getZ() >> 4);

            if (subLevel == null) {
                return plotPos;
            }

            // The block centre is transformed, and BlockPos.containing floors the result to the
            // world block holding it.
            final Vec3 worldVec = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(plotPos));
            return BlockPos.containing(worldVec);
        } catch (final Throwable ignored) {
            // Avoid breaking rendering when optional Sable integration is absent or not ready.
            return plotPos;
        }
    }

    private static BlockPos getCreateWorldPos(final BlockAndTintGetter level, final BlockPos localPos) {
        final Vec3 center = Vec3.atCenterOf(localPos);
        final var methodLookup = TO_GLOBAL_VEC_METHODS.computeIfAbsent(level.getClass(), (clazz) -> {
            for (final Method m : clazz.getMethods()) {
                if (m.getName().equals("toGlobalVector")) {
                    if (m.getParameterCount() == 2 || m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        return Optional.of(m);
                    }
                } else if (m.getName().equals("toGlobalPos")) {
                    if (m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        return Optional.of(m);
                    }
                }
            }
            return Optional.empty();
        });
        if (methodLookup.isPresent()) {
            try {
                final Method toGlobalVec = methodLookup.get();
                // The two-parameter form gets a partial tick of 1.0f and only a Vec3 result is
                // accepted. The one-parameter form may also return a BlockPos directly.
                if (toGlobalVec.getParameterCount() == 2) {
                    final Object res = toGlobalVec.invoke(level, center, 1.0f);
                    if (res instanceof Vec3 vec) {
                        return BlockPos.containing(vec);
                    }
                } else {
                    final Object res = toGlobalVec.invoke(level, center);
                    if (res instanceof Vec3 vec) {
                        return BlockPos.containing(vec);
                    } else if (res instanceof BlockPos bp) {
                        return bp;
                    }
                }
            } catch (final Throwable ignored) {
                // Optional integration: never break rendering if Create world wrappers misbehave.
            }
        } else {
            // Fall back to a contraption entity field held by the level wrapper.
            Field[] fields = DECLARED_FIELDS_CACHE.computeIfAbsent(level.getClass(), clazz -> {
                final List<Field> candidates = new ArrayList<>();
                for (final Field declaredField : clazz.getDeclaredFields()) {
                    // isAssignableFrom keeps fields typed as the contraption entity or any
                    // supertype of it. The instanceof check below then filters the actual value,
                    // so null or unrelated objects are skipped.
                    if (declaredField.getType().isAssignableFrom(AbstractContraptionEntity.class)) {
                        declaredField.setAccessible(true);
                        candidates.add(declaredField);
                    }
                }
                return candidates.toArray(new Field[0]);
            });
            for (final Field f : fields) {
                try {
                    final var obj = f.get(level);
                    if (obj instanceof AbstractContraptionEntity entity) {
                        // The first field that holds a contraption entity decides the result.
                        return BlockPos.containing(entity.toGlobalVector(center, 1.0f));
                    }
                } catch (final Throwable ignored) {
                }
            }
        }
        // Returning the same input instance tells resolveWorldPos that nothing was mapped.
        return localPos;
    }
}
