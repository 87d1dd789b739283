/*
 * Holds a fixed width of 320 and height of 480 as final instance fields.
 */
package com.evdatec.heights.frame;

public class Frame {
    public final int WIDTH = 320;
    public final int HEIGHT = 480;

    public Frame() {};
}
