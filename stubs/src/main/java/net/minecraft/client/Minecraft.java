// Stand-in for Minecraft's Minecraft: the client, with its screen, level, player and managers.
// The stand-in game's start sets the fields marked "set at start".
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.MixinHandlers;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public File gameDirectory = new File(".");   // set at start (--gameDir)
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    /** What the open screen drew in its last frame (see extractFrame). */
    public GuiGraphicsExtractor lastFrame;

    private final Window window = new Window();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final TextureManager textureManager = new TextureManager();
    public ResourceManager resourceManager;      // set at start
    public LevelStorageSource levelSource;       // set at start
    public IntegratedServer singleplayerServer;  // set while a world is played
    /** Set at start: opens the world (settings null) or creates it, then joins it. */
    public WorldOpener worldOpener = (id, settings) -> { throw new IllegalStateException("No world opener"); };
    /** Set at start: saves and leaves the world played. */
    public Runnable worldCloser = () -> {};
    /** Set at start: builds the atlas and the baked models again from the packs. */
    public Runnable resourceReloader = () -> {};

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is sized and built.
     *  With no level, null means the title screen. */
    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        lastFrame = null;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** One frame of the open screen at the cursor: its background, then the screen; kept in lastFrame. */
    public void extractFrame(float partialTick) {
        if (screen == null) return;
        int mx = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int my = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        Screen s = screen;
        s.extractBackground(g, mx, my, partialTick);
        s.extractRenderState(g, mx, my, partialTick);
        if (screen == s) lastFrame = g;
    }

    /** Runs the task now on the client thread, else queues it for runAllTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable t; (t = tasks.poll()) != null; ) t.run();
    }

    public void disconnect(Screen next, boolean keepResourcePacks) {
        worldCloser.run();
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        singleplayerServer = null;
        setScreen(next);
    }

    /** A left press: the break of the block the crosshair targets starts. The mixins at HEAD may answer first. */
    public boolean startAttack() {
        CallbackInfoReturnable<Boolean> cir = MixinHandlers.injectReturnable(Minecraft.class, "startAttack", "HEAD", null);
        if (cir.isCancelled()) return cir.getReturnValue();
        BlockPos pos = targetedBlock();
        if (pos == null) return false;
        gameMode.startDestroyBlock(pos, ((BlockHitResult) hitResult).getDirection());
        player.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** The left button held (the break on the targeted block goes on) or released (it stops); mixins at HEAD first. */
    public void continueAttack(boolean leftDown) {
        if (MixinHandlers.inject(Minecraft.class, "continueAttack", "HEAD", leftDown).isCancelled()) return;
        BlockPos pos = leftDown ? targetedBlock() : null;
        if (pos == null) gameMode.stopDestroyBlock();
        else if (gameMode.continueDestroyBlock(pos, ((BlockHitResult) hitResult).getDirection())) player.swing(InteractionHand.MAIN_HAND);
    }

    /** A right click on the block the crosshair targets. */
    public void startUseItem() {
        if (targetedBlock() != null) gameMode.useItemOn(player, InteractionHand.MAIN_HAND, (BlockHitResult) hitResult);
    }

    /** The non-air block the crosshair is on, or null. */
    private BlockPos targetedBlock() {
        if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        return level.getBlockState(hit.getBlockPos()).isAir() ? null : hit.getBlockPos();
    }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    /** The atlas and the baked models built again; every section is rebuilt at the next frame. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceReloader.run();
        levelRenderer.allChanged();
        return CompletableFuture.completedFuture(null);
    }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public Window getWindow() { return window; }
    public BlockColors getBlockColors() { return blockColors; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public LevelStorageSource getLevelSource() { return levelSource; }

    public interface WorldOpener {
        void open(String levelId, LevelSettings create);
    }
}
