/*
 * Builds the mod's client options screen as a centred column of widgets. Each toggle writes its
 * new value straight into a static tunable field, then calls WoodTuner.applyOption(), except the
 * perf-log toggle, which only calls WoodTunerConfig.save(). Every widget is rebuilt from the
 * current static values whenever init() runs. Done hands control back to the screen that opened
 * this one.
 */
package net.jaltator.wood.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.TextureParams;

/** The Tactile: Wood options screen — client appearance tunables. */
public final class WoodOptionsScreen extends Screen {

    /**
     * Screen shown again on close; it is kept only so onClose() can restore it.
     */
    private final Screen parent;

    public WoodOptionsScreen(Screen parent) {
        super(Component.translatable("tactilewood.options.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Despite its name, half is the full widget width; left centres it, e.g. a 854-wide window
        // gives 427 - 125 = 302.
        int half = 250;
        int left = this.width / 2 - half / 2;

        // Rows start a quarter of the way down and sit 24 px apart, which leaves 4 px between
        // 20-px buttons; the title is placed 28 px above the first row.
        int y = this.height / 4;
        int gap = 24;
        this.addRenderableWidget(new StringWidget(left, y - 28, half, 10, this.title, this.font));

        this.addRenderableWidget(CycleButton.onOffBuilder(GrowthParams.renderEnabled)
                .withTooltip(v -> tipKey("tactilewood.options.render.tip"))
                .create(left, y, half, 20,
                        Component.translatable("tactilewood.options.render"),
                        (b, v) -> { GrowthParams.renderEnabled = v; WoodTuner.applyOption(); }));

        this.addRenderableWidget(CycleButton.onOffBuilder(GrowthParams.leafFluffy)
                .withTooltip(v -> tipKey("tactilewood.options.fluffy.tip"))
                .create(left, y + gap, half, 20,
                        Component.translatable("tactilewood.options.fluffy"),
                        (b, v) -> { GrowthParams.leafFluffy = v; WoodTuner.applyOption(); }));

        this.addRenderableWidget(CycleButton.onOffBuilder(TextureParams.painted)
                .withTooltip(v -> tipKey("tactilewood.options.texture.tip"))
                .create(left, y + gap * 2, half, 20,
                        Component.translatable("tactilewood.options.texture"),
                        (b, v) -> { TextureParams.painted = v; WoodTuner.applyOption(); }));

        this.addRenderableWidget(CycleButton.onOffBuilder(ProcParams.rootsEnabled)
                .withTooltip(v -> tipKey("tactilewood.options.roots.tip"))
                .create(left, y + gap * 3, half, 20,
                        Component.translatable("tactilewood.options.roots"),
                        (b, v) -> { ProcParams.rootsEnabled = v; WoodTuner.applyOption(); }));

        // The starting value is snapped to a preset, so a stored count of 5 displays MEDIUM (a tie
        // between 4 and 6 keeps the lower). The count stays 5 until the button is cycled, when it
        // becomes that preset's card count.
        this.addRenderableWidget(CycleButton.<Quality>builder(Quality::label, Quality.nearest(GrowthParams.tuftCards))
                .withValues(Quality.values())
                .withTooltip(v -> tipKey("tactilewood.options.cards.tip"))
                .create(left, y + gap * 4, half, 20,
                        Component.translatable("tactilewood.options.cards"),
                        (b, v) -> { GrowthParams.tuftCards = v.cards; WoodTuner.applyOption(); }));

        // Unlike the other toggles, this one skips WoodTuner.applyOption() and only persists the
        // config.
        this.addRenderableWidget(CycleButton.onOffBuilder(WoodDebugParams.perfLogs)
                .withTooltip(v -> tipKey("tactilewood.options.perflogs.tip"))
                .create(left, y + gap * 5, half, 20,
                        Component.translatable("tactilewood.options.perflogs"),
                        (b, v) -> { WoodDebugParams.perfLogs = v; WoodTunerConfig.save(); }));

        // Sits one row below the last toggle, plus 8 px of extra spacing.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(left, y + gap * 6 + 8, half, 20).build());
    }

    private static Tooltip tipKey(String key) {
        return Tooltip.create(Component.translatable(key));
    }

    @Override
    public void onClose() {
        // Both the Done button and Screen's default close handling (Escape) end up here, returning
        // to the parent without any further save.
        this.minecraft.setScreen(this.parent);
    }

    /** The foliage card-count quality presets (perf / quality trade). */
    private enum Quality {
        /**
         * Card counts rise in steps of 2; the order of the constants is also the order the cycle
         * button steps through.
         */
        LOW(2, "low"), MEDIUM(4, "medium"), HIGH(6, "high"), EXTREME(8, "extreme");

        final int cards;
        private final String key;

        Quality(int cards, String key) {
            this.cards = cards;
            this.key = key;
        }

        Component label() {
            return Component.translatable("tactilewood.options.cards." + key);
        }

        /** The preset whose card count is closest to the current value. */
        static Quality nearest(int cards) {
            // Starting from the first preset keeps the lower one on a tie; any value above 8 still
            // resolves to EXTREME.
            Quality best = LOW;
            for (Quality q : values()) {
                // The strict < keeps the earlier preset when two are equally close.
                if (Math.abs(q.cards - cards) < Math.abs(best.cards - cards)) best = q;
            }
            return best;
        }
    }
}
