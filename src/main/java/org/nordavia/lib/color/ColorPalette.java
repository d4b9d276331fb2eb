package org.nordavia.lib.color;

/** The fixed colours offered by the colour pickers, in display order. */
public class ColorPalette {
    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0,
            0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFEB3B,
            0xFFFF9800, 0xFF795548
    };

    public static int count = COLORS.length;

    public static int getColor(int index) {
        return COLORS[index];
    }
}
