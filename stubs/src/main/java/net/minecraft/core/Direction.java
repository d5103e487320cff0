// Stand-in for Minecraft's Direction: only what the mod calls, plain host behaviour.
package net.minecraft.core;

public enum Direction {
    DOWN(-1, 0, -1, 0), UP(-1, 0, 1, 0), NORTH(2, 0, 0, -1), SOUTH(0, 0, 0, 1), WEST(1, -1, 0, 0), EAST(3, 1, 0, 0);

    // horizontal directions by 2D data value
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data2d, stepX, stepY, stepZ;

    Direction(int data2d, int stepX, int stepY, int stepZ) {
        this.data2d = data2d; this.stepX = stepX; this.stepY = stepY; this.stepZ = stepZ;
    }

    public int get2DDataValue() { return data2d; }
    public static Direction from2DDataValue(int i) { return BY_2D[Math.abs(i % 4)]; }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    /** Turns a quarter clockwise seen from above; only for horizontal directions. */
    public Direction getClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) & 3];
    }

    /** The direction whose normal lies closest to (x, y, z). */
    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        float max = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }

    public enum Axis { X, Y, Z }
}
