// Stand-in for Minecraft's Entity: only what the mod calls, plain host behaviour.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thing in a level: position, look, motion, synced data; the level ticks it. */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean onGround, removed, noGravity;
    private final UUID uuid = UUID.randomUUID();
    protected float width, height;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.width = type == null ? 0.6f : type.getWidth();
        this.height = type == null ? 1.8f : type.getHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isPickable() { return false; }
    public void playerTouch(Player player) {}

    public void tick() { tickCount++; }

    /** What a save keeps of the entity: where it is, where it looks and how it moves, then its own data. */
    public void saveWithoutId(ValueOutput output) {
        // Values go under plain keys and the UUID is not written, so a loaded entity keeps its own
        // fresh random one; Minecraft writes Pos, Motion and Rotation lists and the UUID.
        output.putDouble("x", x);
        output.putDouble("y", y);
        output.putDouble("z", z);
        output.putFloat("yaw", yRot);
        output.putFloat("pitch", xRot);
        output.putDouble("dx", deltaMovement.x);
        output.putDouble("dy", deltaMovement.y);
        output.putDouble("dz", deltaMovement.z);
        addAdditionalSaveData(output);
    }

    /** Takes back what saveWithoutId kept. */
    public void load(ValueInput input) {
        snapTo(input.getDoubleOr("x", 0), input.getDoubleOr("y", 0), input.getDoubleOr("z", 0), input.getFloatOr("yaw", 0), input.getFloatOr("pitch", 0));
        setDeltaMovement(input.getDoubleOr("dx", 0), input.getDoubleOr("dy", 0), input.getDoubleOr("dz", 0));
        readAdditionalSaveData(input);
    }

    public Level level() { return level; }
    public EntityType<?> getType() { return type; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockZ() { return Mth.floor(z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getEyeHeight() { return height * 0.85f; }
    public float getBbWidth() { return width; }
    public float getBbHeight() { return height; }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        teleportTo(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }
    public void teleportTo(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** Horizontal facing from the yaw: 0 south, 90 west, 180 north, 270 east. */
    public Direction getDirection() { return Direction.from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3); }

    /**
     * partialTick is ignored and the current angles are used, unlike Minecraft, which interpolates
     * between the previous and current rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean isNoGravity() { return noGravity; }
    public boolean onGround() { return onGround; }

    /** Moves by v, stopped by non-air blocks: landing on one sets onGround. */
    public void move(MoverType type, Vec3 v) {
        // Every non-air block counts as a full cube and the mover type is ignored, unlike
        // Minecraft, which collides with each block's collision shape.
        double ny = y + v.y;
        onGround = false;
        if (v.y < 0) {
            for (int by = Mth.floor(y - 1e-7); by >= Mth.floor(ny); by--) {
                if (solidLayer(x, by, z)) { ny = by + 1; onGround = true; break; }
            }
        } else if (v.y > 0 && solidLayer(x, Mth.floor(ny + height), z)) {
            ny = y;
        }
        y = ny;
        if (!solidBox(x + v.x, y, z)) x += v.x;
        if (!solidBox(x, y, z + v.z)) z += v.z;
    }

    private boolean solidLayer(double cx, int by, double cz) {
        double r = width / 2 - 1e-7;
        for (int bx = Mth.floor(cx - r); bx <= Mth.floor(cx + r); bx++)
            for (int bz = Mth.floor(cz - r); bz <= Mth.floor(cz + r); bz++)
                if (!level.getBlockState(new BlockPos(bx, by, bz)).isAir()) return true;
        return false;
    }

    private boolean solidBox(double cx, double cy, double cz) {
        for (int by = Mth.floor(cy + 1e-7); by <= Mth.floor(cy + height - 1e-7); by++)
            if (solidLayer(cx, by, cz)) return true;
        return false;
    }

    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }

    /** The first non-air block along the look within reach, from the eyes. */
    public HitResult pick(double reach, float partialTick, boolean fluids) {
        // Samples the ray every 0.01 blocks and ignores fluids and partialTick, unlike Minecraft,
        // which clips exactly against block shapes and can include fluids.
        Vec3 d = getViewVector(partialTick);
        double ex = x, ey = y + getEyeHeight(), ez = z;
        BlockPos last = BlockPos.containing(ex, ey, ez);
        for (double t = 0; t <= reach; t += 0.01) {
            double px = ex + d.x * t, py = ey + d.y * t, pz = ez + d.z * t;
            BlockPos p = BlockPos.containing(px, py, pz);
            if (p.equals(last) && t > 0) continue;
            if (!level.getBlockState(p).isAir()) {
                Direction face = Direction.getApproximateNearest(last.getX() - p.getX(), last.getY() - p.getY(), last.getZ() - p.getZ());
                return new BlockHitResult(new Vec3(px, py, pz), face, p, false);
            }
            last = p;
        }
        Vec3 end = new Vec3(ex + d.x * reach, ey + d.y * reach, ez + d.z * reach);
        return BlockHitResult.miss(end, Direction.getApproximateNearest((float) -d.x, (float) -d.y, (float) -d.z), BlockPos.containing(end.x, end.y, end.z));
    }
}
