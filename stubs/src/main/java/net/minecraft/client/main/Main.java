// Stand-in for Minecraft's client Main: the stand-in game's start (the host's part of loading the mod) and its console.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.sources.DirectoryLister;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.MixinHandlers;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourcesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Finds the mods (the classpath entries holding a META-INF/neoforge.mods.toml), builds each @Mod class
 * with its own real bus, registers its @EventBusSubscriber classes, fills the registers, fires the
 * registration and setup events and opens the title screen; then runs console lines, one action a line.
 */
public final class Main {
    private Main() {}

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** How often the host draws a frame while wall-clock time passes (wait). */
    private static final long FRAME_MS = 50;

    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    /** What the mods registered at start, for the renderers and the atlases. */
    public static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY_RENDERERS = new HashMap<>();
    public static final Map<Identifier, MapCodec<? extends SpriteSource>> SPRITE_SOURCES = new HashMap<>(Map.of(DirectoryLister.TYPE, DirectoryLister.CODEC));

    private record Info(String modId, String displayName) implements IModInfo {
        @Override public String getModId() { return modId; }
        @Override public String getDisplayName() { return displayName; }
    }

    /** Args: --gameDir DIR, --resources DIR, and optionally a file of console lines (else standard input). */
    public static void main(String[] args) throws IOException {
        // Only --gameDir, --resources and a script path are read, and any other word is taken as
        // the script; the real client Main parses many launcher options and runs a windowed game
        // loop instead of console lines.
        Path gameDir = Path.of(""), resources = null, script = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--resources" -> resources = Path.of(args[++i]);
                default -> script = Path.of(args[i]);
            }
        }
        start(gameDir, resources);
        try (BufferedReader in = script == null ? new BufferedReader(new InputStreamReader(System.in))
                : Files.newBufferedReader(script)) {
            boolean running = true;
            for (String line; running && (line = in.readLine()) != null; ) running = console(line);
            // The input ended without quit: quit all the same.
            if (running) console("quit");
        }
        System.exit(0);
    }

    public static void start(Path gameDir, Path resources) throws IOException {
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Minecraft mc = Minecraft.getInstance();
        mc.gameDirectory = FMLPaths.GAMEDIR.get().toFile();
        mc.levelSource = new LevelStorageSource(FMLPaths.GAMEDIR.get().resolve("saves"));
        // Mods are found here by looking for the mods file on the classpath, where in the real
        // game NeoForge's own loader discovers the mods and builds them.
        List<Path> roots = modRoots();
        // The mods' own files win over the folder given (vanilla files).
        List<Path> packs = new ArrayList<>(roots);
        if (resources != null) packs.add(resources);
        mc.resourceManager = new Packs(packs, "assets");
        IntegratedServer.dataPacks = new Packs(packs, "data");
        loadLanguage(mc.resourceManager);
        mc.worldOpener = (id, settings) -> GameSession.open(id, false);
        mc.worldCloser = GameSession::close;
        mc.resourceReloader = Main::reloadResources;

        ModList.get().add(new ModContainer(new Info("minecraft", "Minecraft")));
        ModList.get().add(new ModContainer(new Info("neoforge", "NeoForge")));
        for (Path root : roots) load(root);
        if (MOD_BUSES.isEmpty()) System.out.println("no @Mod class found: running the host alone");

        postModBuses(new RegisterEvent());
        postModBuses(new RegisterPayloadHandlersEvent());
        postModBuses(new RegisterColorHandlersEvent.BlockTintSources(mc.getBlockColors()));
        postModBuses(new EntityRenderersEvent.RegisterRenderers(ENTITY_RENDERERS));
        postModBuses(new RegisterSpriteSourcesEvent(SPRITE_SOURCES));
        postModBuses(new FMLClientSetupEvent());
        ClientCommandHandler.init();
        reloadResources();
        mc.setScreen(new TitleScreen());
    }

    /** The blocks atlas from the packs' atlas definitions, then the baked models: plain boxes of its sprites,
     *  handed to the mods before the model set serves them. */
    static void reloadResources() {
        Minecraft mc = Minecraft.getInstance();
        mc.getAtlasManager().reloadBlocks(mc.resourceManager, SPRITE_SOURCES);
        // The models are plain cubes of the atlas sprites, not baked from the packs' blockstate
        // and model files as the real resource reload does.
        mc.getModelManager().apply(postModBuses(new ModelEvent.ModifyBakingResult(
                ModelBakery.bakeCubes(mc.getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS)))).getBakingResult());
    }

    /** en_us from every pack's lang/ folder, the first pack's keys winning. */
    private static void loadLanguage(ResourceManager resources) throws IOException {
        Map<String, String> table = new HashMap<>();
        // Only en_us is read here; the real client loads the chosen language on top of en_us.
        for (Resource r : resources.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values())
            try (var in = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
                JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> table.putIfAbsent(e.getKey(), e.getValue().getAsString()));
            }
        Language.inject(new Language(table));
    }

    /** Posts a mod-bus event on every mod's bus, in load order. */
    public static <T extends Event> T postModBuses(T event) {
        for (IEventBus bus : MOD_BUSES) bus.post(event);
        return event;
    }

    /** The classpath entries (folders or jars) that hold a mods file. */
    private static List<Path> modRoots() throws IOException {
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources(MODS_TOML))) {
            URI uri = URI.create(url.toString());
            if (uri.getScheme().equals("jar")) {
                try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException open) {}
            }
            roots.add(Path.of(uri).getParent().getParent());
        }
        return roots;
    }

    /** Builds the @Mod classes found under root, then registers its subscribers for the mods built. */
    private static void load(Path root) throws IOException {
        Map<String, String> names = modNames(Files.readString(root.resolve(MODS_TOML)));
        List<Class<?>> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                // The annotations are spotted by their descriptors in the raw class bytes and then
                // checked by reflection, where FML reads them from its own scan of the mod files.
                boolean mod = bytes.contains(MOD_DESC), subscriber = bytes.contains(SUBSCRIBER_DESC);
                if (!mod && !subscriber) continue;
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                try {
                    Class<?> c = Class.forName(name, false, Main.class.getClassLoader());
                    if (mod && c.isAnnotationPresent(Mod.class)) mods.add(c);
                    if (subscriber && c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
                } catch (LinkageError | ClassNotFoundException e) {
                    System.out.println("skipped " + name + ": " + e);
                }
            }
        }
        Map<String, IEventBus> buses = new HashMap<>();
        for (Class<?> c : mods) {
            String id = c.getAnnotation(Mod.class).value();
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(new Info(id, names.getOrDefault(id, id)));
            ModList.get().add(container);
            MOD_BUSES.add(bus);
            buses.put(id, bus);
            construct(c, bus, container);
        }
        for (Class<?> c : subscribers) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            IEventBus bus = s.modid().isEmpty() && buses.size() == 1 ? buses.values().iterator().next() : buses.get(s.modid());
            if (bus != null && Arrays.asList(s.value()).contains(Dist.CLIENT)) subscribe(c, bus);
        }
    }

    /** modId to displayName of each [[mods]] entry. */
    private static Map<String, String> modNames(String toml) {
        Map<String, String> names = new LinkedHashMap<>();
        String section = "", id = null;
        for (String line : toml.split("\n")) {
            line = line.trim();
            if (line.startsWith("[")) { section = line; continue; }
            if (!section.equals("[[mods]]") || !line.contains("=")) continue;
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = line.substring(line.indexOf('=') + 1).trim().replaceAll("^\"|\"$", "");
            if (key.equals("modId")) names.put(id = value, value);
            else if (key.equals("displayName") && id != null) names.put(id, value);
        }
        return names;
    }

    /** Calls the mod's public constructor with what it asks for: its bus, its container, the side. */
    private static void construct(Class<?> c, IEventBus bus, ModContainer container) {
        // The first public constructor is taken and any parameter other than the bus, the
        // container or the side gets null; FML instead requires exactly one public constructor and
        // rejects unsupported parameter types.
        Constructor<?> ctor = c.getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes())
                .map(t -> t == IEventBus.class ? bus : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null)
                .toArray();
        try {
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + c.getName() + " failed to build", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method: mod-bus events on the mod's bus, the rest on the game bus. */
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null) continue;
            if (!Modifier.isStatic(m.getModifiers())) throw new IllegalStateException(m + " must be static");
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(s.priority(), s.receiveCanceled(), type, e -> MixinHandlers.call(m, null, e));
        }
    }

    /** Runs one console line; false once the game should end. */
    public static boolean console(String line) {
        // Console lines take the place of the real client's window input: each drives ticks,
        // frames, screen input or world actions, and a line that throws prints its error while the
        // console goes on.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        System.out.println("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                // The game ticks only when a line asks for it, not twenty times a second as the
                // real client does.
                case "tick" -> { for (int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; n > 0; n--) tick(); }
                case "screen" -> printScreen();
                case "click", "release", "drag", "scroll" -> ScreenInput.mouse(w);
                case "move" -> ScreenInput.move(w);
                case "wait" -> pause(Long.parseLong(w[1]));
                case "key", "esc" -> ScreenInput.key(w);
                case "type" -> ScreenInput.type(line.length() > 5 ? line.substring(5) : "");
                case "mods" -> ScreenInput.modsConfig("tactilewood");
                case "render" -> Minecraft.getInstance().levelRenderer.render(Minecraft.getInstance());
                case "worlds" -> printWorlds();
                case "play" -> GameSession.open(w[1], w.length > 2 && w[2].equals("trees"));
                case "attack", "hold", "use" -> press(w);
                case "title" -> Minecraft.getInstance().disconnect(new TitleScreen(), false);
                case "quit" -> { quit(); return false; }
                default -> {
                    // A chat command: the client's commands first, then the server's.
                    if (!line.startsWith("/")) System.out.println("unknown console line (known: play NAME [trees], /command, tick [N], wait MS, attack, hold N, use, screen, click, release, drag, scroll, move, key, type, esc, mods, worlds, render, title, quit): " + line);
                    else if (!ClientCommandHandler.runCommand(line.substring(1))) GameSession.serverCommand(line.substring(1));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    /** attack: a left press and release; hold N: pressed, held N ticks, released; use: a right click. */
    private static void press(String[] w) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            System.out.println("not in a world: " + w[0]);
            return;
        }
        if (w[0].equals("use")) {
            mc.startUseItem();
            return;
        }
        mc.startAttack();
        for (int n = w[0].equals("hold") ? Integer.parseInt(w[1]) : 0; n > 0; n--) {
            mc.continueAttack(true);
            tick();
        }
        mc.continueAttack(false);
    }

    /** One game tick: the server's and what it sends the client (in a world), then the client's: queued
     *  client work, ClientTickEvent, then a frame. */
    private static void tick() {
        GameSession.tick();
        Minecraft.getInstance().runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        frame();
    }

    /** A frame (RenderFrameEvent.Pre) of the open screen. */
    private static void frame() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        Minecraft.getInstance().extractFrame(0f);
    }

    /** wait MS: that much wall-clock time passes, the queued client work run and a frame drawn every FRAME_MS;
     *  the game does not tick (tick does). */
    private static void pause(long ms) {
        // Frames are drawn every FRAME_MS while waiting, but the game does not tick, unlike the
        // real loop, where passing time advances ticks.
        long end = System.currentTimeMillis() + ms;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            try {
                Thread.sleep(Math.min(left, FRAME_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Minecraft.getInstance().runAllTasks();
            frame();
        }
    }

    private static void printScreen() {
        Minecraft mc = Minecraft.getInstance();
        Screen s = mc.screen;
        if (s == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + s.getClass().getName() + " (" + s.width + "x" + s.height + ")");
        for (AbstractWidget w : s.children())
            System.out.println("  widget " + w.getClass().getName() + " [" + w.getX() + "," + w.getY() + " " + w.getWidth() + "x"
                    + w.getHeight() + "] '" + w.getMessage().getString() + "'" + (w.active ? "" : " inactive"));
        if (mc.lastFrame == null) return;
        Map<String, Integer> fills = new LinkedHashMap<>();
        for (GuiGraphicsExtractor.Drawn d : mc.lastFrame.drawn) {
            if (d.kind().equals("text")) System.out.println("  text at " + d.x0() + "," + d.y0() + ": " + d.text());
            if (d.kind().equals("blit")) System.out.println("  image at " + d.x0() + "," + d.y0() + " " + (d.x1() - d.x0()) + "x" + (d.y1() - d.y0()) + ": " + d.text() + pixels(d.text()));
            if (d.kind().equals("fill")) fills.merge(Integer.toHexString(d.color()), 1, Integer::sum);
        }
        if (!fills.isEmpty()) System.out.println("  fills by colour: " + fills.toString().replaceAll("[{}]", "").replace('=', 'x'));
    }

    /** A digest of a dynamic texture's pixels (the code draws into those), so an image redrawn shows as a changed line. */
    private static String pixels(String id) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(Identifier.parse(id)) instanceof DynamicTexture t) || t.getPixels() == null) return "";
        NativeImage img = t.getPixels();
        int h = 1;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) h = 31 * h + img.getPixel(x, y);
        return " (pixels " + Integer.toHexString(h) + ")";
    }

    /** The world list as the world selection screen reads it. */
    private static void printWorlds() {
        LevelStorageSource source = Minecraft.getInstance().getLevelSource();
        List<LevelSummary> worlds = source.loadLevelSummaries(source.findLevelCandidates()).join();
        if (worlds.isEmpty()) System.out.println("worlds: none");
        for (LevelSummary w : worlds) System.out.println("world " + w.getLevelId());
    }

    /** Saves the world played, if any. */
    private static void quit() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) mc.worldCloser.run();
    }

    /** The packs' assets/ (or data/) folders, first pack first. */
    private record Packs(List<Path> roots, String kind) implements ResourceManager {
        /**
         * Here getResource takes the first pack's file and the stack lists packs from highest
         * priority down; vanilla's resource manager returns the top pack's file and orders the
         * stack from lowest priority up.
         */
        @Override
        public Optional<Resource> getResource(Identifier id) { return getResourceStack(id).stream().findFirst(); }

        @Override
        public List<Resource> getResourceStack(Identifier id) {
            List<Resource> stack = new ArrayList<>();
            for (Path root : roots) {
                Path file = root.resolve(kind).resolve(id.getNamespace()).resolve(id.getPath());
                if (Files.isRegularFile(file)) stack.add(new Resource(() -> Files.newInputStream(file)));
            }
            return stack;
        }

        @Override
        public Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter) {
            Map<Identifier, Resource> found = new LinkedHashMap<>();
            for (Path root : roots) {
                Path top = root.resolve(kind);
                if (!Files.isDirectory(top)) continue;
                try (Stream<Path> namespaces = Files.list(top)) {
                    for (Path ns : namespaces.toList()) {
                        Path base = ns.resolve(dir);
                        if (!Files.isDirectory(base)) continue;
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                        dir + "/" + base.relativize(file).toString());
                                if (filter.test(id)) found.putIfAbsent(id, new Resource(() -> Files.newInputStream(file)));
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            return found;
        }
    }
}
