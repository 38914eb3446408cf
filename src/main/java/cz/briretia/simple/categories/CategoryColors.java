/*
 * Turns a stored color index into an opaque color for category swatches.
 */
package cz.briretia.simple.categories;

import android.graphics.Color;

public final class CategoryColors
{
	/**
	 * Indices 1 to 25 each map to a fixed color, and every other value falls to white, including 0
	 * and the -1 default of the colid column. For example, 8 gives Color.BLUE and 26 gives
	 * Color.WHITE.
	 */
	public static int colorFor (final int colorIndex)
	{
		switch (colorIndex)
		{
			case 1: return Color.RED;
			case 2: return Color.rgb(249, 115, 6);
			case 3: return Color.rgb(255, 176, 124);
			case 4: return Color.YELLOW;
			case 5: return Color.GREEN;
			case 6: return Color.rgb(2, 147, 134);
			case 7: return Color.rgb(110, 117, 14);
			case 8: return Color.BLUE;
			case 9: return Color.rgb(126, 30, 156);
			case 10: return Color.rgb(101, 0, 33);
			case 11: return Color.rgb(115, 133, 149);
			case 12: return Color.rgb(70, 130, 180);
			case 13: return Color.GRAY;
			case 14: return Color.DKGRAY;
			case 15: return Color.BLACK;
			case 16: return Color.rgb(132, 0, 0);
			case 17: return Color.rgb(198, 81, 2);
			case 18: return Color.rgb(222, 126, 93);
			case 19: return Color.rgb(213, 182, 10);
			case 20: return Color.rgb(0, 100, 0);
			case 21: return Color.rgb(1, 77, 78);
			case 22: return Color.rgb(55, 62, 2);
			case 23: return Color.rgb(0, 0, 139);
			case 24: return Color.rgb(53, 6, 62);
			case 25: return Color.rgb(60, 0, 8);
			default:
				return Color.WHITE;

		}
	}
}
