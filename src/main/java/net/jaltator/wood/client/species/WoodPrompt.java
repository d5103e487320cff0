package net.jaltator.wood.client.species;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.lwjgl.glfw.GLFW;

/**
 * A line of text, or a yes-or-no, asked for in the wood's own voice.
 *
 * Open with WoodPrompt.open or WoodPrompt.confirm; while it is open the screen hands keys
 * and characters here before anything else sees them. Enter accepts and closes; Escape
 * stands down. With the filter on, characters are letters, digits, space, underscore
 * and hyphen.
 */
public final class WoodPrompt {

    /**
     * All state is static, so only one prompt exists at a time.
     */
    private WoodPrompt() {}

    private static String title;
    private static StringBuilder value;
    private static java.util.function.Consumer<String> onAccept;
    private static String allow;
    // When set, this is a yes-or-no rather than a line of text: Enter answers it and
    // Escape asks no.
    private static String question;
    private static Runnable onYes;

    // The most characters a line may hold.
    private static int limit;

    /**
     * Open as a text line when value is set, or as a yes-or-no when question is set.
     */
    public static boolean isOpen() { return value != null || question != null; }

    /** Ask yes or no, in the wood's own voice. Enter is the answer that was offered. */
    public static void confirm(String prompt, String detail, Runnable yes) {
        title = prompt;
        question = detail;
        onYes = yes;
    }

    /** Open a prompt. {@code filterNames} keeps to what a save name can carry. */
    public static void open(String prompt, String initial, boolean filterNames, java.util.function.Consumer<String> accept) {
        // The default limit is 48 characters.
        open(prompt, initial, filterNames, 48, accept);
    }

    /** Open a prompt holding at most {@code maxLength} characters. */
    public static void open(String prompt, String initial, boolean filterNames, int maxLength, java.util.function.Consumer<String> accept) {
        title = prompt;
        value = new StringBuilder(initial == null ? "" : initial);
        onAccept = accept;
        // The limit is at least 1. An initial text longer than the limit is kept as it is, but no
        // typing is accepted until it is shortened below the limit.
        limit = Math.max(1, maxLength);
        allow = filterNames
                ? "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 _-"
                : null;
    }

    /**
     * allow and limit are left as they are, and every open() sets them again.
     */
    public static void close() { title = null; value = null; onAccept = null; question = null; onYes = null; }

    /** @return true if the key was taken; every key is taken while the prompt is open. */
    public static boolean key(int keyCode) {
        if (!isOpen()) return false;
        // Escape closes either kind of prompt without calling any callback.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { close(); return true; }
        if (question != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // The callback is taken before close(), so it may open a new prompt.
                var yes = onYes;
                close();
                if (yes != null) yes.run();
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // The text is trimmed. Blank input closes the prompt without calling accept.
            String out = value.toString().trim();
            var accept = onAccept;
            close();
            if (accept != null && !out.isEmpty()) accept.accept(out);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (value != null && value.length() > 0) value.deleteCharAt(value.length() - 1);
            return true;
        }
        return true; // every other key is swallowed while the prompt is open
    }

    /** @return true if the character was taken. */
    public static boolean type(char c) {
        if (!isOpen()) return false;
        // While a yes-or-no is open, characters are swallowed and never stored.
        if (value == null) return true; // a yes-or-no takes its keys as keys
        // Characters past the limit, or outside the filter, are dropped silently.
        if (value.length() < limit && (allow == null || allow.indexOf(c) >= 0)) value.append(c);
        return true;
    }

    public static void render(GuiGraphicsExtractor g, Font font, int screenWidth, int screenHeight) {
        if (!isOpen()) return;
        // A nearly opaque backdrop covers the whole screen.
        g.fill(0, 0, screenWidth, screenHeight, 0xF0_0D0F14);

        // The box is at most 360 wide and keeps 20 pixels clear on each side of narrow screens.
        final int box = Math.min(360, screenWidth - 40);
        final int h = 78;
        final int x = (screenWidth - box) / 2;
        final int y = (screenHeight - h) / 2;
        g.fill(x - 1, y - 1, x + box + 1, y + h + 1, 0xFF_2A2F3A);
        g.fill(x, y, x + box, y + h, 0xFF_141720);
        g.text(font, title, x + 14, y + 14, 0xFF_E8EAED, false);

        if (question != null) {
            g.text(font, question, x + 14, y + 36, 0xFF_E8EAED, false);
            g.text(font, "Enter to confirm  -  Esc to cancel", x + 14, y + 58, 0xFF_6E7681, false);
            return;
        }

        final int fx = x + 14;
        final int fy = y + 34;
        final int fw = box - 28;
        // A 1-pixel gold border around the input field.
        g.fill(fx - 1, fy - 1, fx + fw + 1, fy + 17, 0xFF_C9A227);
        g.fill(fx, fy, fx + fw, fy + 16, 0xFF_20242C);
        // Scroll the text from the left so the caret end stays visible.
        String shown = value + "_";
        while (shown.length() > 1 && font.width(shown) > fw - 10) shown = shown.substring(1);
        g.text(font, shown, fx + 5, fy + 4, 0xFF_E8EAED, false);
        g.text(font, "Enter to confirm  -  Esc to cancel", x + 14, y + 58, 0xFF_6E7681, false);
    }
}
