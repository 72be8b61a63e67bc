// Stand-in for Minecraft's Direction (not the real class): the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, "down"), UP(0, 1, 0, "up"), NORTH(0, 0, -1, "north"), SOUTH(0, 0, 1, "south"),
    WEST(-1, 0, 0, "west"), EAST(1, 0, 0, "east");

    private final int dx;
    private final int dy;
    private final int dz;
    private final String name;

    Direction(int dx, int dy, int dz, String name) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.name = name;
    }

    /** getStepX */
    public int m_122429_() { return dx; }
    /** getStepY */
    public int m_122430_() { return dy; }
    /** getStepZ */
    public int m_122431_() { return dz; }

    /** getOpposite */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** getClockWise (around the y axis) */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this;
        };
    }

    /** fromDelta: the direction one unit step points along, or null for any other offset */
    public static Direction m_122378_(int dx, int dy, int dz) {
        for (Direction d : values()) {
            if (d.dx == dx && d.dy == dy && d.dz == dz) return d;
        }
        return null;
    }

    /** fromYRot: the horizontal direction a yaw faces. */
    public static Direction m_122364_(double yaw) {
        Direction[] byIndex = {SOUTH, WEST, NORTH, EAST};
        return byIndex[(int) Math.floor(yaw / 90.0 + 0.5) & 3];
    }

    @Override
    public String toString() { return name; }
}
