// Stand-in for NeoForge's ModelEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelBakery;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus while models load. */
public abstract class ModelEvent extends Event {
    /** After a bake, before the model set serves it: the map of baked models may be changed. */
    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final ModelBakery.BakingResult result;

        public ModifyBakingResult(ModelBakery.BakingResult result) { this.result = result; }

        public ModelBakery.BakingResult getBakingResult() { return result; }
    }
}
