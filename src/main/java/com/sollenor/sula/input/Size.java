package com.sollenor.sula.input;

/**
 * A screen size in pixels.
 */
public record Size(int width, int height) {

    /**
     * The size after a quarter turn: width and height swapped.
     */
    public Size rotate() {
        return new Size(height, width);
    }
}
