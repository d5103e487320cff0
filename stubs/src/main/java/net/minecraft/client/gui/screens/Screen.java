// Stand-in for Minecraft's Screen: widgets, the init/rebuild lifecycle and plain input handling.
package net.minecraft.client.gui.screens;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by Minecraft.setScreen: takes the window's size and builds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        init();
        // Only Init.Post is posted here; NeoForge's Screen also posts ScreenEvent.Init.Pre before
        // init() runs.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void clearWidgets() { widgets.clear(); }

    public <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> children() { return widgets; }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(widgets)) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public void mouseMoved(double mouseX, double mouseY) {}

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The first widget that takes the click ends the loop, and no focus or dragging state is
        // kept, unlike the real Screen, which focuses that child.
        for (AbstractWidget w : List.copyOf(widgets)) if (w.mouseClicked(event, doubleClick)) return true;
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /** Esc closes the screen unless it says otherwise. */
    public boolean keyPressed(KeyEvent event) {
        // Only Esc is handled in this stub; the real Screen also moves focus between widgets with
        // Tab and the arrow keys.
        if (event.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) { return false; }
}
