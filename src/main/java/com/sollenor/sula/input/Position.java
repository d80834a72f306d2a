/*
 * Pairs a point with the size of the screen it lies on and maps it through quarter-turn rotations.
 * Each rotated result carries the screen size for its new orientation. Equality and hashing
 * compare both the point and the size.
 */
package com.sollenor.sula.input;

import java.util.Objects;

public class Position {
    private final Point point;
    private final Size screenSize;

    public Position(Point point, Size screenSize) {
        this.point = point;
        this.screenSize = screenSize;
    }

    public Position(int x, int y, int screenWidth, int screenHeight) {
        this(new Point(x, y), new Size(screenWidth, screenHeight));
    }

    /**
     * rotation counts quarter turns. Any value other than 1, 2 or 3, including 0 and negatives,
     * returns this same instance.
     */
    public Position rotate(int rotation) {
        switch (rotation) {
            // On a 1080x1920 screen, point (100, 200) becomes (1920 - 200, 100) = (1720, 100),
            // paired with screenSize.rotate().
            case 1:
                // 90 degrees
                return new Position(
                        new Point(screenSize.height() - point.y(), point.x()),
                        screenSize.rotate());
            // Mirrors both axes and keeps the size: on 1080x1920, point (100, 200) becomes (980,
            // 1720).
            case 2:
                // 180 degrees
                return new Position(
                        new Point(screenSize.width() - point.x(), screenSize.height() - point.y()),
                        screenSize);
            // On 1080x1920, point (100, 200) becomes (200, 1080 - 100) = (200, 980), paired with
            // screenSize.rotate().
            case 3:
                // 270 degrees
                return new Position(
                        new Point(point.y(), screenSize.width() - point.x()),
                        screenSize.rotate());
            default:
                // no transformation
                return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Position position = (Position) o;
        return Objects.equals(point, position.point) && Objects
                .equals(screenSize, position.screenSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(point, screenSize);
    }

    @Override
    public String toString() {
        return "Position{" +
                "point=" + point +
                ", screenSize=" + screenSize +
                '}';
    }

    public Point getPoint() {
        return point;
    }

    public Size getScreenSize() {
        return screenSize;
    }
}
