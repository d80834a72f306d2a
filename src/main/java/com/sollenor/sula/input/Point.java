package com.sollenor.sula.input;

/**
 * A point in pixels on one screen.
 */
public record Point(int x, int y) {
}
