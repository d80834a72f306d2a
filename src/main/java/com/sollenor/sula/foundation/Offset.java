package com.sollenor.sula.foundation;

/**
 * A mutable point in pixels, either on the virtual plane or local to one display.
 */
public class Offset {
    public int x;
    public int y;

    public Offset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Adds dx and dy to this point.
     */
    public void offset(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Offset{x=" + x + ", y=" + y + '}';
    }
}
