// Stand-in for NeoForge's ScreenEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/** Posted on the game bus about a screen. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        /** Adds a widget to the screen. */
        public void addListener(AbstractWidget widget) { getScreen().addRenderableWidget(widget); }

        /** After the screen built its widgets (each init, resize included). */
        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }
}
