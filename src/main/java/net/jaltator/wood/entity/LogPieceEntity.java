/*
 * Models half of a split log as a synced entity that cannot be damaged. split spawns two pieces
 * 0.3 blocks either side of a point, across the log's axis, each tossed outward and upward. Each
 * tick applies gravity, then bounces and ground friction on contact, or air drag otherwise. A
 * player touching a piece from tick 8 on receives one log item and the piece is discarded;
 * unclaimed pieces vanish after LIFETIME ticks on the server. The log id and axis are synched and
 * saved.
 */
package net.jaltator.wood.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.jaltator.wood.registry.ModEntities;

/**
 * One half of a split log. It falls, bounces and slides to rest, and is
 * collected as a whole log when a player touches it.
 */
public class LogPieceEntity extends Entity {
    private static final EntityDataAccessor<String> LOG = SynchedEntityData.defineId(LogPieceEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> AXIS = SynchedEntityData.defineId(LogPieceEntity.class, EntityDataSerializers.INT);

    private static final double GRAVITY = 0.10; // heavier than a branch
    private static final double AIR_FRICTION = 0.99;
    private static final double GROUND_FRICTION = 0.55;
    private static final double BOUNCE = 0.32;
    private static final double BOUNCE_MIN = 0.09; // smaller rebounds come to rest
    private static final int LIFETIME = 6000;

    /**
     * Spawns two halves of the log, pushed apart to opposite sides across the
     * log's axis.
     */
    public static void split(Level level, double x, double y, double z, Block log,
                             int axis, RandomSource random) {
        // Axis 2 pushes along x, and any other axis pushes along z. With axis 2, the first piece
        // starts at x+0.3 moving +0.09 in x with yaw 90, and the second starts at x-0.3 moving
        // -0.09 with yaw 270.
        double px = axis == 2 ? 1 : 0, pz = axis == 2 ? 0 : 1; // push direction across the log axis
        float base = axis == 2 ? 90 : 0; // yaw of the first half
        for (int i = 0; i < 2; i++) {
            double side = i == 0 ? 1 : -1;
            LogPieceEntity piece = new LogPieceEntity(ModEntities.LOG_PIECE.get(), level);
            piece.snapTo(x + px * side * 0.3, y + 0.15, z + pz * side * 0.3, base + (i == 0 ? 0 : 180), 0);
            piece.entityData.set(LOG, BuiltInRegistries.BLOCK.getKey(log).toString());
            piece.entityData.set(AXIS, axis);
            // The upward speed is drawn from 0.24 to just under 0.28.
            piece.setDeltaMovement(px * side * 0.09, 0.24 + random.nextDouble() * 0.04, pz * side * 0.09);
            level.addFreshEntity(piece);
        }
    }

    public LogPieceEntity(EntityType<? extends LogPieceEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LOG, "minecraft:oak_log");
        builder.define(AXIS, 0);
    }

    public int getAxis() {
        return entityData.get(AXIS);
    }

    public Block getLog() {
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(entityData.get(LOG)));
        return b == null || b == Blocks.AIR ? Blocks.OAK_LOG : b;
    }

    @Override
    public boolean isPickable() {
        // Unlike a branch, a piece stays targetable until it is removed.
        return !isRemoved();
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0, -GRAVITY, 0);
        // The vertical speed is read before move, so the bounce is based on the speed the piece
        // had going into the collision.
        double fall = v.y;
        move(MoverType.SELF, v);

        if (onGround()) {
            // Rebound with a share of the fall speed and slow down on the ground.
            double up = -fall * BOUNCE;
            v = new Vec3(v.x * GROUND_FRICTION, up > BOUNCE_MIN ? up : 0, v.z * GROUND_FRICTION);
            if (up > BOUNCE_MIN) {
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_HIT, SoundSource.BLOCKS,
                        0.35F, 0.7F + random.nextFloat() * 0.2F);
            }
        } else {
            v = v.multiply(AIR_FRICTION, AIR_FRICTION, AIR_FRICTION);
        }
        setDeltaMovement(v);

        if (!level().isClientSide() && tickCount > LIFETIME) discard();
    }

    @Override
    public void playerTouch(Player player) {
        // Collection runs only on the server, once per piece, and not during the first 8 ticks
        // after spawning.
        if (!level().isClientSide() && !isRemoved() && tickCount >= 8) collect(player);
    }

    /**
     * Gives the player one log, dropping it at their feet when the inventory
     * is full, and removes the piece.
     */
    private void collect(Player player) {
        ItemStack stack = new ItemStack(getLog());
        // When the inventory cannot take the log it is dropped at the player instead, so the log
        // is not lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F,
                1.6F + (random.nextFloat() - 0.5F) * 0.4F);
        discard();
    }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false ignores every damage source, so a piece ends only by being collected or
        // timing out.
        return false; // pieces take no damage
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing "Log" key keeps the oak default, and a missing "Axis" key gives 0.
        input.getString("Log").ifPresent(s -> entityData.set(LOG, s));
        entityData.set(AXIS, input.getIntOr("Axis", 0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("Log", entityData.get(LOG));
        output.putInt("Axis", getAxis());
    }
}
