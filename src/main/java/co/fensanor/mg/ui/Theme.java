/*
 * Fixed palette of opaque colors packed as ints by Color.rgb. The private constructor leaves
 * createDefault as the only way to obtain a Theme, and it fills every field before returning.
 */
package co.fensanor.mg.ui;

import android.graphics.Color;

public class Theme {

	int background;
	int surface;
	int border;
	int card;
	int text;
	int highlight;
	int muted;
	int accentBlue;
	int accentTeal;
	
	private Theme() {
		
	}
	
	public static Theme createDefault() {
		Theme theme = new Theme();
		
		theme.background = Color.rgb(235, 235, 225);
		theme.surface = Color.rgb(254, 254, 253);
		theme.card = Color.rgb(253, 253, 252);
		theme.border = Color.rgb(210, 210, 200);
		theme.muted = Color.rgb(150, 150, 140);
		theme.text = Color.rgb(80, 80, 80);
		theme.highlight = Color.rgb(232, 232, 222);

		// The two accents are the only saturated colors; the other fields are near-neutral grays.
		theme.accentBlue = Color.rgb(0, 172, 255);
		theme.accentTeal = Color.rgb(0, 200, 170);
		
		return theme;
	}

	public int getBackground() {
		return background;
	}

	public int getSurface() {
		return surface;
	}

	public int getBorder() {
		return border;
	}

	public int getCard() {
		return card;
	}

	public int getText() {
		return text;
	}

	public int getMuted() {
		return muted;
	}

	public int getAccentBlue() {
		return accentBlue;
	}

	public int getAccentTeal() {
		return accentTeal;
	}
}
