// Stand-in for Minecraft's CycleButton: a press steps to the next value and calls back with it.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final Builder<T> spec;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> spec, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.spec = spec;
        this.onValueChange = onValueChange;
        this.index = Math.max(0, spec.values.indexOf(spec.initial));
        update();
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(v -> Component.translatable(v ? "options.on" : "options.off"), initial).withValues(true, false);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueName, T initial) { return new Builder<>(valueName, initial); }

    public T getValue() { return spec.values.get(index); }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Always steps forward one value, wrapping back to the first; the real CycleButton steps
        // backwards when Shift is held.
        index = (index + 1) % spec.values.size();
        update();
        onValueChange.onValueChange(this, getValue());
    }

    private void update() {
        T v = getValue();
        setMessage(Component.literal(name.getString() + ": " + spec.valueName.apply(v).getString()));
        if (spec.tooltip != null) setTooltip(spec.tooltip.apply(v));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A solid fill replaces the real button sprite, and the label stays white even when
        // inactive, where the real button greys it.
        g.fill(getX(), getY(), getX() + width, getY() + height, !active ? 0xFF2F2F2F : isHovered ? 0xFF7F8FA8 : 0xFF6F6F6F);
        g.centeredText(Minecraft.getInstance().font, getMessage().getString(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueName;
        private final T initial;
        private List<T> values = List.of();
        private Function<T, Tooltip> tooltip;

        public Builder(Function<T, Component> valueName, T initial) {
            this.valueName = valueName;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, this, onValueChange);
        }
    }
}
