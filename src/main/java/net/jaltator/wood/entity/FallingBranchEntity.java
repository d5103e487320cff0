/*
 * Models a severed branch as a synced entity that cannot be damaged. spawn derives its centre,
 * half length, radius and yaw from the base and tip blocks and gives it a sideways and upward
 * push. Each tick then adds gravity, moves it and applies air drag. The first ground contact after
 * tick 2 calls shatter, which on the server drops the stored log and stick counts with particles
 * and a sound, then discards the entity. Log id, dimensions, yaw and yields live in synched data
 * so clients read them through the getters, and they are saved and restored under matching keys.
 */
package net.jaltator.wood.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.jaltator.wood.registry.ModEntities;

/**
 * A severed branch falling as an entity. When it lands it shatters into log
 * and stick drops with particles and a breaking sound.
 */
public class FallingBranchEntity extends Entity {
    /**
     * The log is kept as its registry id string and is resolved back to a block on every getLog
     * call.
     */
    private static final EntityDataAccessor<String> LOG = SynchedEntityData.defineId(FallingBranchEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> HALF = SynchedEntityData.defineId(FallingBranchEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RAD = SynchedEntityData.defineId(FallingBranchEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(FallingBranchEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LOGS = SynchedEntityData.defineId(FallingBranchEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STICKS = SynchedEntityData.defineId(FallingBranchEntity.class, EntityDataSerializers.INT);

    private static final double GRAVITY = 0.08;
    private static final double AIR_FRICTION = 0.99;
    private static final int LIFETIME = 600;    // 30 s


    /** Spawns a branch spanning base to tip, centred between them and nudged along its horizontal lean. */
    public static void spawn(Level level, BlockPos base, BlockPos tip, Block log,
                             float radius, int yieldLogs, int yieldSticks) {
        // Both ends are taken at block centres. For example, a base at (0,64,0) and a tip at
        // (3,68,0) give dx=3, dy=4 and len=5, so HALF becomes 2.5.
        double bx = base.getX() + 0.5, by = base.getY() + 0.5, bz = base.getZ() + 0.5;
        double tx = tip.getX() + 0.5, ty = tip.getY() + 0.5, tz = tip.getZ() + 0.5;
        double dx = tx - bx, dy = ty - by, dz = tz - bz;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        FallingBranchEntity e = new FallingBranchEntity(ModEntities.FALLING_BRANCH.get(), level);
        // Yaw of the base-to-tip direction in the horizontal plane.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx));
        // The entity sits at the midpoint, which is (2, 66.5, 0.5) in that example, with yaw
        // atan2(0,3)=0 and pitch 0.
        e.snapTo((bx + tx) / 2, (by + ty) / 2, (bz + tz) / 2, yaw, 0);
        e.entityData.set(LOG, BuiltInRegistries.BLOCK.getKey(log).toString());
        e.entityData.set(HALF, Math.max(0.35F, len / 2)); // half length, never below 0.35
        // Thin branches are floored at a radius of 0.08.
        e.entityData.set(RAD, Math.max(0.08F, radius));
        e.entityData.set(YAW, yaw);
        e.entityData.set(LOGS, yieldLogs);
        e.entityData.set(STICKS, yieldSticks);

        // Push it along its horizontal lean with a small upward kick.
        double hl = Math.sqrt(dx * dx + dz * dz);
        if (hl < 1e-3) { dx = 1; dz = 0; hl = 1; } // a vertical branch has no horizontal lean
        // The horizontal push has a magnitude equal to GRAVITY (0.08) along the unit lean. A lean
        // of dx=3, dz=0 gives a velocity of (0.08, 0.10, 0), and a vertical branch is pushed along
        // +x.
        e.setDeltaMovement(dx / hl * GRAVITY, 0.10, dz / hl * GRAVITY);
        level.addFreshEntity(e);
    }

    public FallingBranchEntity(EntityType<? extends FallingBranchEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults are the same values readAdditionalSaveData falls back to when a key is
        // absent.
        builder.define(LOG, "minecraft:oak_log");
        builder.define(HALF, 0.5F);
        builder.define(RAD, 0.16F);
        builder.define(YAW, 0F);
        builder.define(LOGS, 1);
        builder.define(STICKS, 0);
    }

    public Block getLog() {
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(entityData.get(LOG)));
        // Oak is the fallback when the lookup gives null or the air default.
        return b == null || b == Blocks.AIR ? Blocks.OAK_LOG : b;
    }

    public float getHalf() {
        return entityData.get(HALF);
    }

    public float getRad() {
        return entityData.get(RAD);
    }

    public float getBranchYaw() {
        return entityData.get(YAW);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        // Gravity is added before moving, so a tick's movement already includes that tick's
        // acceleration.
        if (!isNoGravity()) v = v.add(0, -GRAVITY, 0);
        move(MoverType.SELF, v);

        // Requiring tickCount > 2 keeps a branch spawned against the ground from shattering on its
        // first ticks. Returning here also skips the drag update for a discarded entity.
        if (onGround() && tickCount > 2) {
            shatter();
            return;
        }
        setDeltaMovement(v.multiply(AIR_FRICTION, AIR_FRICTION, AIR_FRICTION));

        // Only the server discards a branch on timeout, after 600 ticks in the air.
        if (!level().isClientSide() && tickCount > LIFETIME) discard();
    }

    private void shatter() {
        // A second landing or tick that reaches shatter cannot repeat the drops.
        if (shattered) return; // drops happen only once
        shattered = true;
        // On the client the branch is only discarded; items, particles and sound come from the
        // server.
        if (level() instanceof ServerLevel level) {
            drop(level, new ItemStack(getLog()), entityData.get(LOGS));
            drop(level, new ItemStack(Items.STICK), entityData.get(STICKS));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, getLog().defaultBlockState()),
                    getX(), getY(), getZ(), 12, 0.25, 0.15, 0.25, 0.0);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_BREAK, SoundSource.BLOCKS,
                    0.8F, 0.7F + random.nextFloat() * 0.2F);
        }
        discard();
    }

    /** Drops {@code count} of the stack with a small random toss. */
    private void drop(ServerLevel level, ItemStack stack, int count) {
        if (count <= 0) return;
        // The stack passed in is resized in place, so each call needs its own fresh stack.
        stack.setCount(count);
        ItemEntity item = new ItemEntity(level, getX(), getY() + 0.15, getZ(), stack);
        item.setDeltaMovement((random.nextDouble() - 0.5) * 0.10, 0.12, (random.nextDouble() - 0.5) * 0.10);
        level.addFreshEntity(item);
    }

    /**
     * This field is set only by shatter and is not saved.
     */
    private boolean shattered;


    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false ignores every damage source, so the branch can only end by landing or
        // timing out.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing "Log" key leaves the synched default. The other keys fall back to the same
        // defaults defineSynchedData uses.
        input.getString("Log").ifPresent(s -> entityData.set(LOG, s));
        entityData.set(HALF, input.getFloatOr("Half", 0.5F));
        entityData.set(RAD, input.getFloatOr("Rad", 0.16F));
        entityData.set(YAW, input.getFloatOr("Yaw", 0F));
        entityData.set(LOGS, input.getIntOr("Logs", 1));
        entityData.set(STICKS, input.getIntOr("Sticks", 0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("Log", entityData.get(LOG));
        output.putFloat("Half", getHalf());
        output.putFloat("Rad", getRad());
        output.putFloat("Yaw", getBranchYaw());
        output.putInt("Logs", entityData.get(LOGS));
        output.putInt("Sticks", entityData.get(STICKS));
    }
}
