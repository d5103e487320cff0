/*
 * Declares the entity-type register for the tactilewood namespace and two MISC entity types. The
 * log piece has a 0.9 by 0.9 box and the falling branch a 0.6 by 0.6 box. Clients track both
 * within 8 chunks. The holders yield built types only once the register has fired on the mod event
 * bus.
 */
package net.jaltator.wood.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.jaltator.wood.entity.FallingBranchEntity;
import net.jaltator.wood.entity.LogPieceEntity;

public final class ModEntities {
    private ModEntities() {}

    /**
     * Each holder keeps its exact entity class in the type, so callers get
     * EntityType<LogPieceEntity> or EntityType<FallingBranchEntity> without casting.
     */
    public static final DeferredRegister.Entities ENTITY_TYPES =
            DeferredRegister.createEntities("tactilewood");

    /** A severed piece of trunk. */
    public static final DeferredHolder<EntityType<?>, EntityType<LogPieceEntity>> LOG_PIECE =
            ENTITY_TYPES.registerEntityType(
                    "log_piece",
                    LogPieceEntity::new,
                    MobCategory.MISC,
                    b -> b.sized(0.9f, 0.9f).clientTrackingRange(8));

    /** A detached branch that falls. */
    public static final DeferredHolder<EntityType<?>, EntityType<FallingBranchEntity>> FALLING_BRANCH =
            ENTITY_TYPES.registerEntityType(
                    "falling_branch",
                    FallingBranchEntity::new,
                    MobCategory.MISC,
                    b -> b.sized(0.6f, 0.6f).clientTrackingRange(8));
}
