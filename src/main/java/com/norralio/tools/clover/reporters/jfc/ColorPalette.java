/*
 * Holds named RGB colors as public constants, each created once when the class loads. Color
 * objects are immutable, so these instances can be shared wherever they are needed.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;

public class ColorPalette {
    /**
     * Each constant takes red, green and blue components in the range 0 to 255.
     */
    public static final Color NAVY = new Color(0, 0, 100);
    public static final Color BLUE = new Color(40, 40, 170);
    public static final Color LIGHT_GRAY = new Color(240, 240, 240);
    public static final Color LAVENDER = new Color(200, 200, 240);
    public static final Color PINK = new Color(255, 150, 150);
    public static final Color GRAY = new Color(100, 100, 100);
    public static final Color GREEN = new Color(0, 220, 0);
    public static final Color RED = new Color(220, 0, 0);
}
