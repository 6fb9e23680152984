/*
 * Drives the whole mod through the client event bus and checks what each part makes of its input:
 * virtual emission, which positions are rechecked, render light and the positions Flywheel is told
 * of. Each test builds a fresh level and player in the Minecraft singleton, then adds held items,
 * LambDynLights sources, sub-levels or block light before posting ticks. The mod is built once, so
 * its listeners live across tests, and the state shared through singletons is reset after each
 * test by a log-out and by clearing their collections. Nested classes call the managers and the
 * resolver directly to pin single rules.
 */
package belnedor.sabledynlights;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belnedor.sabledynlights.lamb.AbstractLambDynamicLightSource;
import belnedor.sabledynlights.util.WorldPosResolver;
import belnedor.sabledynlights.virtual.VirtualLightManager;
import belnedor.sabledynlights.virtual.VirtualLightManager.LightCandidate;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionLevel;

import dev.engine_room.flywheel.backend.engine.light.LightUpdater;
import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod as the game does: one mod instance, ticks and log-outs posted on the event bus.
 * The sub-level's blocks stand at plot x, z 1024..1031, y 64..71, and are carried to world x, z
 * 16..23, so plot x = world x + 1008.
 */
class SableDynLightsTest {

    private static final BlockState AIR = new BlockState(0);

    private ClientLevel level;
    private LocalPlayer player;

    @BeforeAll
    static void startMod() {
        // Built once for the whole class: each construction adds another pair of listeners, so
        // building it per test would run every manager more than once for each posted tick.
        new SableDynLights();
    }

    @BeforeEach
    void enterWorld() {
        level = new ClientLevel();
        player = new LocalPlayer();
        player.setPos(0.5D, 64.0D, 0.5D);
        // The mod's code reaches the level and the player through this singleton, as
        // collectActiveLightCandidates(Minecraft.getInstance()) below shows.
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;
    }

    @AfterEach
    void leaveWorld() {
        // The log-out runs while this test's level is still in Minecraft, so the managers'
        // rechecks land in it and their maps are empty before the next test builds its own level.
        logOut();
        SableCompanion.INSTANCE.subLevels.clear();
        LambDynLights.get().getLightSources().clear();
        LightUpdater.get().updated.clear();
    }

    private static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static void logOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    private static int emission(final int x, final int y, final int z) {
        // Reads the manager directly, without the block light engine's own emission, so a result
        // of 0 means no virtual light at all.
        return VirtualLightManager.getVirtualEmission(new BlockPos(x, y, z));
    }

    /** A LambDynLights source carried by an entity, which is returned so that it can be moved. */
    private static Entity light(final double x, final double y, final double z, final int luminance, final boolean enabled) {
        // The carrier is returned because the source reads its position afresh on each call, so
        // moving the carrier moves the light at the next tick.
        final Entity carrier = new Entity();
        carrier.setPos(x, y, z);
        LambDynLights.get().getLightSources().add(new AbstractLambDynamicLightSource(carrier) {
            @Override
            public boolean isDynamicLightEnabled() {
                return enabled;
            }

            @Override
            public int getLuminance() {
                return luminance;
            }
        });
        return carrier;
    }

    private static void subLevel(final int plotMin, final int plotMax, final Vec3 plotToWorld) {
        // The plot box is square in x and z and spans as many blocks in y from 64, so plot
        // 1024..1031 gives y 64..71.
        SableCompanion.INSTANCE.subLevels.add(new SubLevelAccess(new BlockPos(plotMin, 64, plotMin), new BlockPos(plotMax, 64 + plotMax - plotMin, plotMax), plotToWorld));
    }

    private static void ship() {
        // A translation of -1008 carries plot x, z 1024 to world 16 and 1031 to 23.
        subLevel(1024, 1031, new Vec3(-1008.0D, 0.0D, -1008.0D));
    }

    private static ItemStack lightBlock(final int emission) {
        // Only a block item gives held light, its emission taken from the block, as the hand test
        // in the nested rules checks.
        return new ItemStack(new BlockItem(new Block(emission)));
    }

    private String resource(final String name) throws IOException {
        return new String(getClass().getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void start_isFoundByItsModsTomlAndHooksTheClientTick() throws IOException {
        final Mod mod = SableDynLights.class.getAnnotation(Mod.class);
        final String toml = resource("/META-INF/neoforge.mods.toml");
        // NeoForge matches the annotation's id to the toml, so a mismatch would leave the mod
        // unloaded; the two asserts after it check that the mixin config and both mixins are
        // listed.
        assertTrue(toml.contains("modId = \"" + mod.value() + "\""));
        assertArrayEquals(new Dist[] { Dist.CLIENT }, mod.dist());
        assertTrue(toml.contains("config = \"sabledynlights.mixins.json\""));
        final String mixins = resource("/sabledynlights.mixins.json");
        assertTrue(mixins.contains("\"BlockLightEngineMixin\"") && mixins.contains("\"LevelRendererMixin\""));

        // The player stands at (0.5, 64, 0.5), so the held light lands on the block above the
        // feet, (0, 65, 0).
        player.mainHand = lightBlock(14);
        tick();
        assertEquals(14, emission(0, 65, 0));
    }

    @Test
    void worldDynamicLight_isEmittedInTheBlockLightEngineAndRechecked() {
        final BlockPos at = new BlockPos(3, 64, 3);
        // The source at (3.5, 64, 3.5) stands in block (3, 64, 3).
        light(3.5D, 64.0D, 3.5D, 12, true);
        tick();
        final BlockLightEngine engine = new BlockLightEngine();
        assertEquals(12, engine.getEmission(at.asLong(), AIR));
        // A real emitter brighter than the virtual light keeps its own value.
        assertEquals(15, engine.getEmission(at.asLong(), new BlockState(15)));
        // The first tick rechecks only the one position that became lit.
        assertEquals(List.of(at), level.getLightEngine().checked);
    }

    @Test
    void subLevelDynamicLight_isBridgedOutOfAndProjectedIntoTheSubLevel() {
        ship();
        // A lantern carried on the sub-level, in plot space, and one in the world beside it.
        light(1026.5D, 65.0D, 1026.5D, 15, true);
        // The walker stands at world (12, 65, 18), four blocks west of the box's edge at x 16;
        // plus 1008 it projects to plot (1020, 65, 1026) with its full 10.
        light(12.5D, 65.0D, 18.5D, 10, true);
        tick();
        assertEquals(15, emission(1026, 65, 1026));
        assertEquals(15, emission(18, 65, 18));
        assertEquals(10, emission(1020, 65, 1026));
    }

    @Test
    void staticLight_onTheSubLevelShellIsCarriedIntoPlotSpace() {
        ship();
        // World x 15 is one block west of the box's min x of 16, on its shell; plus 1008 it lands
        // at plot (1023, 66, 1026).
        level.setBlockLight(new BlockPos(15, 66, 18), 13);
        tick();
        assertEquals(13, emission(1023, 66, 1026));
    }

    @Test
    void renderLight_ofAPlotBlockIsTheBrightestOfItsOwnTheWorldsAndDynamicLight() {
        ship();
        // The plot block's own light is 4 and the world block it stands on, (16, 66, 18), has 9;
        // the brighter 9 is rendered.
        level.setBlockLight(new BlockPos(1024, 66, 1026), 4);
        level.setBlockLight(new BlockPos(16, 66, 18), 9);
        assertEquals(9, LevelRenderer.getLightColor(level, AIR, new BlockPos(1024, 66, 1026)) >> 4);
        // Two blocks away from the world block, so 14 - 2.
        light(16.5D, 66.0D, 20.5D, 14, true);
        assertEquals(12, LevelRenderer.getLightColor(level, AIR, new BlockPos(1024, 66, 1026)) >> 4);
    }

    @Test
    void flywheel_isToldOfEveryRecheckedPosition() {
        final Entity carrier = light(3.5D, 64.0D, 3.5D, 12, true);
        tick();
        carrier.setPos(6.5D, 64.0D, 3.5D);
        tick();
        // Three rechecks: (3, 64, 3) when lit, then (3, 64, 3) again as it went dark and (6, 64,
        // 3) as it appeared; Flywheel gets the same list in the same order.
        assertEquals(3, LightUpdater.get().updated.size());
        assertEquals(level.getLightEngine().checked, LightUpdater.get().updated);
    }

    @Test
    void cleanUp_rechecksAllThatWasLitAndResetsTheStaticScan() {
        ship();
        player.mainHand = lightBlock(14);
        light(1026.5D, 65.0D, 1026.5D, 15, true);
        level.setBlockLight(new BlockPos(15, 66, 18), 13);
        tick();
        // Cleared so that the containsAll check below proves that the log-out itself rechecked
        // every lit position.
        level.getLightEngine().checked.clear();
        logOut();
        // The held light, the rider's lantern in plot space, its bridge into the world and the
        // shell light carried into plot space.
        final Set<BlockPos> lit = Set.of(new BlockPos(0, 65, 0), new BlockPos(1026, 65, 1026), new BlockPos(18, 65, 18), new BlockPos(1023, 66, 1026));
        for (final BlockPos pos : lit) {
            assertEquals(0, VirtualLightManager.getVirtualEmission(pos));
        }
        assertTrue(level.getLightEngine().checked.containsAll(lit));
        // The shell is scanned again on the first tick, not 500 ms after the last scan.
        level.setBlockLight(new BlockPos(15, 66, 18), 7);
        tick();
        assertEquals(7, emission(1023, 66, 1026));
    }

    @Nested
    class VirtualLightManagerRules {

        private final BlockPos p = new BlockPos(1, 64, 1);
        private final BlockPos q = new BlockPos(2, 64, 2);

        @Test
        void onlyAppearedVanishedOrChangedPositionsAreRechecked() {
            final BlockPos r = new BlockPos(3, 64, 3);
            VirtualLightManager.onClientTick(List.of(new LightCandidate(p, 10, null), new LightCandidate(q, 5, null)));
            level.getLightEngine().checked.clear();
            // The same candidates again change nothing, so nothing is rechecked.
            VirtualLightManager.onClientTick(List.of(new LightCandidate(p, 10, null), new LightCandidate(q, 5, null)));
            assertEquals(List.of(), level.getLightEngine().checked);
            // p changed from 10 to 11, q vanished and r appeared: one recheck for each.
            VirtualLightManager.onClientTick(List.of(new LightCandidate(p, 11, null), new LightCandidate(r, 3, null)));
            assertEquals(3, level.getLightEngine().checked.size());
            assertEquals(Set.of(p, q, r), new HashSet<>(level.getLightEngine().checked));
        }

        @Test
        void lightsCombineByMaximumInOneBlockAndAcrossOwners() {
            // Two candidates in block p give the larger 12, not the sum 19.
            VirtualLightManager.onClientTick(List.of(new LightCandidate(p, 12, null), new LightCandidate(p, 7, null), new LightCandidate(q, 7, null)));
            assertEquals(12, VirtualLightManager.getVirtualEmission(p));
            VirtualLightManager.syncExternalPositions("a", Map.of(q, 5));
            // The two owners' 5 and 9 at q, and the tick's 7 there, give 9.
            VirtualLightManager.syncExternalPositions("b", Map.of(q, 9));
            assertEquals(9, VirtualLightManager.getVirtualEmission(q));
        }

        @Test
        void disabledAndUnlitSourcesAreSkipped() {
            // One source is disabled and the other has luminance 0, so neither yields a candidate.
            light(3.5D, 64.0D, 3.5D, 12, false);
            light(4.5D, 64.0D, 4.5D, 0, true);
            assertEquals(List.of(), VirtualLightManager.collectActiveLightCandidates(Minecraft.getInstance()));
        }

        @Test
        void theBrighterHandWinsAndOnlyBlockItemsGiveLight() {
            player.mainHand = lightBlock(10);
            player.offHand = lightBlock(14);
            // The off hand's 14 beats the main hand's 10, and the candidate is owned by the
            // player.
            assertEquals(List.of(new LightCandidate(new BlockPos(0, 65, 0), 14, player)), VirtualLightManager.collectActiveLightCandidates(Minecraft.getInstance()));
            // A plain item and an empty stack both give nothing, so no candidate is left.
            player.mainHand = new ItemStack(new Item());
            player.offHand = ItemStack.EMPTY;
            assertEquals(List.of(), VirtualLightManager.collectActiveLightCandidates(Minecraft.getInstance()));
        }
    }

    @Nested
    class VirtualSableLightManagerRules {

        @Test
        void aSourceNearTwoSubLevelsReachesBoth() {
            ship();
            // Plot x, z 2048..2055 carried to world x 26..33, z 16..23.
            subLevel(2048, 2055, new Vec3(-2022.0D, 0.0D, -2032.0D));
            // World (24, 65, 18) lies in the gap between the first box, x 16..24 with its max
            // exclusive, and the second, starting at x 26.
            light(24.5D, 65.0D, 18.5D, 5, true);
            tick();
            // Into the first plot: 24 + 1008 = 1032 and 18 + 1008 = 1026.
            assertEquals(5, emission(1032, 65, 1026));
            // Into the second plot: 24 + 2022 = 2046 and 18 + 2032 = 2050.
            assertEquals(5, emission(2046, 65, 2050));
        }

        @Test
        void anOwnerNoLongerLitIsCleared() {
            ship();
            light(12.5D, 65.0D, 18.5D, 10, true);
            tick();
            LambDynLights.get().getLightSources().clear();
            level.getLightEngine().checked.clear();
            tick();
            // With its source gone, the owner's projected light is removed and its position
            // rechecked.
            assertEquals(0, emission(1020, 65, 1026));
            assertTrue(level.getLightEngine().checked.contains(new BlockPos(1020, 65, 1026)));
        }

        @Test
        void theShellScanSkipsUnloadedColumnsAndStopsAtItsBudget() {
            // 40 blocks a side: the box spans world x, z 16..56, y 64..104, so the shell planes
            // stand at 15 and 57 (floor of the max, plus one), y at 63 and 105.
            subLevel(1024, 1063, new Vec3(-1008.0D, 0.0D, -1008.0D));
            level.setBlockLight(new BlockPos(15, 70, 30), 9);
            // On the max-x face, in an unloaded chunk.
            level.setBlockLight(new BlockPos(57, 70, 30), 9);
            // World (57, 30) stands in chunk column (3, 1).
            level.unloadChunk(57 >> 4, 30 >> 4);
            // Late on the min-y face, the third scanned, after the 4096 samples are spent.
            level.setBlockLight(new BlockPos(45, 63, 40), 9);
            tick();
            // World (15, 70, 30) on the min-x face is carried to plot (1023, 70, 1038).
            assertEquals(9, emission(1023, 70, 1038));
            // The unloaded column's light would land at plot 57 + 1008 = 1065, but stays 0.
            assertEquals(0, emission(1065, 70, 1038));
            // The min-y light would land at plot (1053, 63, 1048), but its face is reached after
            // the budget runs out.
            assertEquals(0, emission(1053, 63, 1048));
        }
    }

    @Nested
    class WorldPosResolverRules {

        private final BlockPos local = new BlockPos(1, 2, 3);

        /** A contraption level that maps its own positions; it holds no contraption entity. */
        static class MappingLevel extends ClientLevel {
            public Vec3 toGlobalVector(final Vec3 localVec, final float partialTicks) {
                // Shifts x by 100, so local (1, 2, 3) maps to (101, 2, 3).
                return localVec.add(new Vec3(100.0D, 0.0D, 0.0D));
            }
        }

        @Test
        void contraptionLevelsMapThroughToGlobalVectorElseThroughTheirEntity() {
            assertEquals(new BlockPos(101, 2, 3), WorldPosResolver.resolveWorldPos(new MappingLevel(), local));
            final ContraptionLevel contraption = new ContraptionLevel(new AbstractContraptionEntity(new Vec3(0.0D, 0.0D, 50.0D)));
            // The entity's anchor (0, 0, 50) carries local (1, 2, 3) to (1, 2, 53).
            assertEquals(new BlockPos(1, 2, 53), WorldPosResolver.resolveWorldPos(contraption, local));
        }

        @Test
        void unmappedPositionsAndFullLightPassThrough() {
            ship();
            level.setBlockLight(local, 12);
            level.setBlockLight(new BlockPos(16, 66, 18), 12);
            // The main level away from any plot, and a plot position of a level other than the main one.
            assertEquals(2, WorldPosResolver.getCombinedWorldLight(level, local, 2));
            // World (16, 66, 18) holds 12, but this level isn't the one in Minecraft, so its plot
            // position is left alone.
            assertEquals(2, WorldPosResolver.getCombinedWorldLight(new ClientLevel(), new BlockPos(1024, 66, 1026), 2));
            // A null position returns the given light unchanged.
            assertEquals(3, WorldPosResolver.getCombinedWorldLight(level, null, 3));
            // Full light 15 is returned as it stands.
            assertEquals(15, WorldPosResolver.getCombinedWorldLight(level, local, 15));
        }
    }
}
