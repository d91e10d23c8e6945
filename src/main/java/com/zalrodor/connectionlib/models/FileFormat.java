/*
 * Holds a requested width and height, read through getters.
 */
package com.zalrodor.connectionlib.models;

/**
 * Requested image size. 0 x 0 means the default size.
 */
public class FileFormat {
    private int width;
    private int height;

    public FileFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDefault() {
        // Both values must be zero or less, so 0 x 600 is not the default.
        return width <= 0 && height <= 0;
    }
}
