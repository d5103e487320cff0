// Stand-in for the host's input path to screens (mouse and keyboard handlers, the mod list's config button),
// driven by the stand-in start's console lines.
package net.minecraft.client.main;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.lwjgl.glfw.GLFW;

final class ScreenInput {
    private ScreenInput() {}

    /** click X Y [B] · release X Y [B] · drag X Y DX DY [B] (the cursor now at X Y, moved by DX DY) · scroll X Y D,
     *  each optionally followed by shift and/or ctrl (held during the input). Positions are GUI pixels (the window
     *  is at GUI scale 1). */
    static void mouse(String[] line) {
        Minecraft mc = Minecraft.getInstance();
        Screen s = mc.screen;
        if (s == null) {
            System.out.println("no screen open");
            return;
        }
        int mods = mods(line);
        String[] w = Arrays.stream(line).filter(a -> !a.equals("shift") && !a.equals("ctrl")).toArray(String[]::new);
        double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
        mc.mouseHandler.setPosition(x, y);
        boolean taken = held(mods, () -> {
            s.mouseMoved(x, y);
            return switch (w[0]) {
                case "click" -> s.mouseClicked(new MouseButtonEvent(x, y, button(w, 3), mods), false);
                case "release" -> s.mouseReleased(new MouseButtonEvent(x, y, button(w, 3), mods));
                case "drag" -> s.mouseDragged(new MouseButtonEvent(x, y, button(w, 5), mods),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                default -> s.mouseScrolled(x, y, 0, Double.parseDouble(w[3]));
            };
        });
        if (!taken) System.out.println("(the screen did not take it)");
    }

    /** move X Y: the cursor moves to X Y, and the open screen hears of it. */
    static void move(String[] w) {
        Minecraft mc = Minecraft.getInstance();
        double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
        mc.mouseHandler.setPosition(x, y);
        if (mc.screen != null) mc.screen.mouseMoved(x, y);
    }

    /** The GLFW modifier bits named on the line (shift, ctrl). */
    private static int mods(String[] w) {
        int mods = 0;
        for (String a : w) {
            if (a.equals("shift")) mods |= GLFW.GLFW_MOD_SHIFT;
            if (a.equals("ctrl")) mods |= GLFW.GLFW_MOD_CONTROL;
        }
        return mods;
    }

    /** Runs the input with the modifiers' left keys held down (InputConstants.isKeyDown sees them). */
    private static boolean held(int mods, BooleanSupplier input) {
        Set<Integer> down = Minecraft.getInstance().getWindow().keysDown;
        if ((mods & GLFW.GLFW_MOD_SHIFT) != 0) down.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) down.add(GLFW.GLFW_KEY_LEFT_CONTROL);
        try {
            return input.getAsBoolean();
        } finally {
            down.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
            down.remove(GLFW.GLFW_KEY_LEFT_CONTROL);
        }
    }

    private static int button(String[] w, int i) { return w.length > i ? Integer.parseInt(w[i]) : 0; }

    /** key NAME [shift] [ctrl] (NAME as in GLFW_KEY_NAME: A, ENTER, LEFT, F1…) · esc. */
    static void key(String[] w) {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) {
            System.out.println("no screen open");
            return;
        }
        String name = w[0].equals("esc") ? "ESCAPE" : w[1].toUpperCase(Locale.ROOT);
        int key, mods = mods(w);
        try {
            key = GLFW.class.getField("GLFW_KEY_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            System.out.println("unknown key: " + name);
            return;
        }
        if (!held(mods, () -> s.keyPressed(new KeyEvent(key, 0, mods)))) System.out.println("(the screen did not take it)");
    }

    /** type TEXT: one typed character per code point. */
    static void type(String text) {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) {
            System.out.println("no screen open");
            return;
        }
        text.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, 0)));
    }

    /** mods: the mod list's config button for the mod, over the title screen. */
    static void modsConfig(String modId) {
        var container = ModList.get().getModContainerById(modId).orElseThrow();
        var factory = container.getCustomExtension(IConfigScreenFactory.class);
        if (factory.isEmpty()) {
            System.out.println(modId + " has no config screen");
            return;
        }
        Minecraft.getInstance().setScreen(factory.get().createScreen(container, new TitleScreen()));
    }
}
