// The example: it plays the host (the game with NeoForge, LambDynLights, Sable, Create and
// Flywheel, all stand-ins) for one short run of the mod, and prints what the mod's own classes
// made of its input. It is not part of the mod.
package example;

import belnedor.sabledynlights.SableDynLights;
import belnedor.sabledynlights.lamb.AbstractLambDynamicLightSource;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionLevel;

import dev.engine_room.flywheel.backend.engine.light.LightUpdater;
import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Example {

    private static final BlockState AIR = new BlockState(0);

    private Example() {
    }

    public static void main(final String[] args) {
        final ClientLevel level = new ClientLevel();
        final LocalPlayer player = new LocalPlayer();
        player.setPos(0.5D, 64.0D, 0.5D);
        player.mainHand = new ItemStack(new BlockItem(new Block(14)));
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;

        // A sub-level whose blocks stand at plot x, z 1024..1031 and are carried to world x, z 16..23.
        SableCompanion.INSTANCE.subLevels.add(new SubLevelAccess(new BlockPos(1024, 64, 1024), new BlockPos(1031, 71, 1031), new Vec3(-1008.0D, 0.0D, -1008.0D)));
        // A lamp's light in the world, one block outside the sub-level's west side.
        level.setBlockLight(new BlockPos(15, 66, 18), 13);
        // A contraption carried from its local space to world (10, 64, 18); the world's block light
        // is 6 where its block (2, 1, 0) stands.
        level.setBlockLight(new BlockPos(12, 65, 18), 6);
        final ContraptionLevel contraption = new ContraptionLevel(new AbstractContraptionEntity(new Vec3(10.0D, 64.0D, 18.0D)));

        // A lantern carried by an entity standing on the sub-level (so in plot space), and a
        // glowing entity walking in the world beside it.
        final Entity rider = new Entity();
        rider.setPos(1026.5D, 65.0D, 1026.5D);
        final Entity walker = new Entity();
        walker.setPos(12.5D, 65.0D, 18.5D);
        LambDynLights.get().getLightSources().add(light(rider, 15));
        LambDynLights.get().getLightSources().add(light(walker, 10));

        new SableDynLights();

        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        report("after the first tick", level, contraption);
        walker.setPos(8.5D, 65.0D, 30.5D);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        report("after the walker moved to (8, 65, 30)", level, contraption);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        report("after log-out", level, contraption);
    }

    private static AbstractLambDynamicLightSource light(final Entity carrier, final int luminance) {
        return new AbstractLambDynamicLightSource(carrier) {
            @Override
            public boolean isDynamicLightEnabled() {
                return true;
            }

            @Override
            public int getLuminance() {
                return luminance;
            }
        };
    }

    private static void report(final String when, final ClientLevel level, final ContraptionLevel contraption) {
        System.out.println("== " + when);
        final Map<String, BlockPos> watched = Map.of(
                "player's held light, above the feet", new BlockPos(0, 65, 0),
                "rider's lantern, in plot space", new BlockPos(1026, 65, 1026),
                "rider's lantern, bridged to the world", new BlockPos(18, 65, 18),
                "walker, in the world", new BlockPos(12, 65, 18),
                "walker, projected into plot space", new BlockPos(1020, 65, 1026),
                "lamp on the sub-level's shell, in plot space", new BlockPos(1023, 66, 1026));
        final BlockLightEngine engine = new BlockLightEngine();
        watched.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> System.out.println(
                "  emission at " + e.getValue() + " (" + e.getKey() + "): " + engine.getEmission(e.getValue().asLong(), AIR)));
        System.out.println("  rechecked: " + level.getLightEngine().checked);
        System.out.println("  Flywheel told of: " + LightUpdater.get().updated);
        level.getLightEngine().checked.clear();
        LightUpdater.get().updated.clear();
        System.out.println("  render block light of sub-level plot block [1024, 66, 1026]: "
                + (LevelRenderer.getLightColor(level, AIR, new BlockPos(1024, 66, 1026)) >> 4 & 0xFFFF));
        System.out.println("  render block light of contraption-local block [2, 1, 0]: "
                + (LevelRenderer.getLightColor(contraption, AIR, new BlockPos(2, 1, 0)) >> 4 & 0xFFFF));
    }
}
