package net.jaltator.wood.cut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.jaltator.wood.net.FallPayload;
import net.jaltator.wood.net.WoodNetwork;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.registry.ModSounds;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodFelledLogs;
import net.jaltator.wood.tree.WoodTreeLogs;

/** A tree felled in a stand-in level: the fall is announced while it stands, then it lies as felled pieces. */
class WoodFellingTest {

    /** A server level whose clock the test moves. */
    private static final class TestLevel extends ServerLevel {
        final MinecraftServer server;

        TestLevel(MinecraftServer server) {
            super(server, null, null);
            this.server = server;
        }

        /** One server tick: the clock, then the tick listeners. */
        void tick() {
            gameTime++;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    private static boolean listening;
    private ClientLevel clientBefore;

    /** Attachments and sounds are bound as the start binds them; the felling listens once. */
    @BeforeAll
    static void bind() {
        IEventBus bus = BusBuilder.builder().build();
        try {
            ModAttachments.TREE_LOGS.get();
        } catch (IllegalStateException unbound) {
            ModAttachments.ATTACHMENT_TYPES.register(bus);
        }
        try {
            ModSounds.TREE_CRACK.get();
        } catch (IllegalStateException unbound) {
            ModSounds.SOUNDS.register(bus);
        }
        bus.post(new RegisterEvent());
        if (!listening) WoodFelling.register();
        listening = true;
    }

    /** The client level goes back, and the mod's own fall handler takes the wire again. */
    @AfterEach
    void restore() throws ReflectiveOperationException {
        Minecraft.getInstance().level = clientBefore;
        Method register = WoodNetwork.class.getDeclaredMethod("register", RegisterPayloadHandlersEvent.class);
        register.setAccessible(true);
        register.invoke(null, new RegisterPayloadHandlersEvent());
    }

    @Test
    void treeFellsIntoLaidFelledLogsAfterTheFallPayload() {
        MinecraftServer server = new MinecraftServer(null, "fell");
        TestLevel level = new TestLevel(server);
        server.addLevel(level);
        // A six-log trunk on a dirt strip, cut at its foot, so no stump is left.
        for (int x = 0; x < 24; x++) level.setBlock(new BlockPos(x, 63, 8), Blocks.DIRT.defaultBlockState(), 2);
        BlockPos cut = new BlockPos(8, 64, 8);
        List<BlockPos> trunk = new ArrayList<>();
        for (int y = 64; y < 70; y++) {
            BlockPos p = new BlockPos(8, y, 8);
            level.setBlock(p, Blocks.OAK_LOG.defaultBlockState(), 2);
            trunk.add(p);
        }
        WoodTreeLogs.register(level, cut.asLong(), trunk);

        // The client end of the wire: a level holding the chunk, and a handler noting what comes
        // and whether the tree still stood when it came.
        Minecraft mc = Minecraft.getInstance();
        clientBefore = mc.level;
        mc.level = new ClientLevel(null);
        mc.level.getChunk(0, 0);
        List<FallPayload> sent = new ArrayList<>();
        List<Boolean> standing = new ArrayList<>();
        new PayloadRegistrar().playToClient(FallPayload.TYPE, FallPayload.STREAM_CODEC, (payload, ctx) -> {
            sent.add(payload);
            standing.add(TreeBlocks.isLog(level.getBlockState(new BlockPos(8, 69, 8))));
        });

        WoodFelling.fell(level, cut, Direction.EAST);
        // Six logs: 30 * sqrt(6 / 8) = 25.98, so 26 ticks.
        assertEquals(List.of(new FallPayload(cut, Direction.EAST.get2DDataValue(), 26)), sent);
        assertEquals(List.of(true), standing);

        for (int t = 0; t < 26; t++) {
            assertTrue(WoodFelling.isFalling(level, new BlockPos(8, 67, 8)));
            assertTrue(TreeBlocks.isLog(level.getBlockState(new BlockPos(8, 69, 8))));
            level.tick();
        }

        assertFalse(WoodFelling.isFalling(level, cut));
        for (BlockPos p : trunk) {
            assertTrue(level.getBlockState(p).isAir());
            assertFalse(WoodTreeLogs.isRegistered(level, p));
        }
        // Laid east of the stump on the dirt, lying along the fall.
        for (int k = 1; k <= 6; k++) {
            BlockPos p = new BlockPos(8 + k, 64, 8);
            BlockState s = level.getBlockState(p);
            assertTrue(TreeBlocks.isLog(s), "log at " + p);
            assertEquals(Direction.Axis.X, s.getValue(BlockStateProperties.AXIS));
            assertTrue(WoodFelledLogs.is(level, p));
        }
        assertTrue(level.getBlockState(new BlockPos(15, 64, 8)).isAir());
    }
}
