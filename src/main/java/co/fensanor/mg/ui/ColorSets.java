/*
 * Holds 24 color sets as parallel static arrays: the same index i selects a set's name, menu
 * action id, menu icon, background color and text color. Colors are opaque ints built by
 * Color.rgb. The instance field labels gives each set a mutable caption, one per entry of NAMES.
 */
package co.fensanor.mg.ui;

import android.graphics.Color;

import co.fensanor.sheetviewer.R;

public class ColorSets {

	/**
	 * Its length defines the set count; every other array must keep the same length and order, or
	 * lookups by index pair the wrong entries or go out of bounds.
	 */
	public static final String NAMES[] = {
		"grape",
		"peach",
		"cherry",
		"rose",
		"pink",
		"leaf green",
		"emerald",
		"light-emerald",
		"ocean blue",
		"sky blue",
		"mint",
		"kiwi",
		"orange",
		"banana",
		"custard",
		"black",
		"gray",
		"dark blue",
		"deep purple",
		"plum",
		"purple",
		"white/black",
		"white/ocean",
		"white/cherry",
	};

	/**
	 * Entry i is the menu action id of set i, so a selected id maps back to its set index by its
	 * position here.
	 */
	public static final int ACTION_IDS[] = {
		R.id.action__m_color_set___color_set_no_1,
		R.id.action__m_color_set___color_set_no_2,
		R.id.action__m_color_set___color_set_no_3,
		R.id.action__m_color_set___color_set_no_4,
		R.id.action__m_color_set___color_set_no_5,
		R.id.action__m_color_set___color_set_no_6,
		R.id.action__m_color_set___color_set_no_7,
		R.id.action__m_color_set___color_set_no_8,
		R.id.action__m_color_set___color_set_no_9,
		R.id.action__m_color_set___color_set_no_10,
		R.id.action__m_color_set___color_set_no_11,
		R.id.action__m_color_set___color_set_no_12,
		R.id.action__m_color_set___color_set_no_13,
		R.id.action__m_color_set___color_set_no_14,
		R.id.action__m_color_set___color_set_no_15,
		R.id.action__m_color_set___color_set_no_16,
		R.id.action__m_color_set___color_set_no_17,
		R.id.action__m_color_set___color_set_no_18,
		R.id.action__m_color_set___color_set_no_19,
		R.id.action__m_color_set___color_set_no_20,
		R.id.action__m_color_set___color_set_no_21,
		R.id.action__m_color_set___color_set_no_22,
		R.id.action__m_color_set___color_set_no_23,
		R.id.action__m_color_set___color_set_no_24,
	};

	/**
	 * Entry i is the drawable resource for set i's menu icon.
	 */
	public static final int ICON_IDS[] = {
		R.drawable.ic_menu_color_set__no_1,
		R.drawable.ic_menu_color_set__no_2,
		R.drawable.ic_menu_color_set__no_3,
		R.drawable.ic_menu_color_set__no_4,
		R.drawable.ic_menu_color_set__no_5,
		R.drawable.ic_menu_color_set__no_6,
		R.drawable.ic_menu_color_set__no_7,
		R.drawable.ic_menu_color_set__no_8,
		R.drawable.ic_menu_color_set__no_9,
		R.drawable.ic_menu_color_set__no_10,
		R.drawable.ic_menu_color_set__no_11,
		R.drawable.ic_menu_color_set__no_12,
		R.drawable.ic_menu_color_set__no_13,
		R.drawable.ic_menu_color_set__no_14,
		R.drawable.ic_menu_color_set__no_15,
		R.drawable.ic_menu_color_set__no_16,
		R.drawable.ic_menu_color_set__no_17,
		R.drawable.ic_menu_color_set__no_18,
		R.drawable.ic_menu_color_set__no_19,
		R.drawable.ic_menu_color_set__no_20,
		R.drawable.ic_menu_color_set__no_21,
		R.drawable.ic_menu_color_set__no_22,
		R.drawable.ic_menu_color_set__no_23,
		R.drawable.ic_menu_color_set__no_24,
	};

	/**
	 * Background color of each set; indexes 21 to 23 all use white and differ only in TEXT_COLORS.
	 */
	public static final int COLORS[] = {
		Color.rgb(130, 67, 150),
		Color.rgb(255, 145, 210),
		Color.rgb(234, 38, 41),
		Color.rgb(199, 17, 98),
		Color.rgb(250, 190, 200),
		Color.rgb(120, 200, 0),
		Color.rgb(105, 194, 164),
		Color.rgb(132, 227, 192),
		Color.rgb(0, 150, 190),
		Color.rgb(100, 220, 255),
		Color.rgb(170, 222, 173),
		Color.rgb(189, 231, 51),
		Color.rgb(254, 168, 73),
		Color.rgb(251, 231, 62),
		Color.rgb(251, 244, 183),
		Color.rgb(33, 35, 25),
		Color.rgb(229, 229, 229),
		Color.rgb(48, 67, 86),
		Color.rgb(62, 33, 64),
		Color.rgb(160, 103, 120),
		Color.rgb(64, 0, 128),
		Color.rgb(255, 255, 255),
		Color.rgb(255, 255, 255),
		Color.rgb(255, 255, 255),
	};

	/**
	 * Text color drawn over COLORS[i]. Example: index 2, cherry, pairs red rgb(234, 38, 41) with
	 * white text, while index 23, white/cherry, reverses it to that same red on white.
	 */
	public static final int TEXT_COLORS[] = {
		Color.rgb(255, 255, 255),
		Color.rgb(30, 30, 30),
		Color.rgb(255, 255, 255),
		Color.rgb(249, 249, 249),
		Color.rgb(30, 30, 30),
		Color.rgb(30, 30, 30),
		Color.rgb(40, 40, 40),
		Color.rgb(12, 39, 30),
		Color.rgb(230, 230, 230),
		Color.rgb(15, 15, 15),
		Color.rgb(51, 51, 51),
		Color.rgb(51, 51, 51),
		Color.rgb(0, 0, 0),
		Color.rgb(0, 0, 0),
		Color.rgb(0, 0, 0),
		Color.rgb(252, 251, 235),
		Color.rgb(0, 0, 0),
		Color.rgb(230, 230, 230),
		Color.rgb(230, 230, 230),
		Color.rgb(255, 255, 255),
		Color.rgb(255, 255, 255),
		Color.rgb(40, 40, 40),
		Color.rgb(23, 119, 169),		
		Color.rgb(234, 38, 41),
	};

	public String[] labels;

	/**
	 * Starts every label as an empty string, never null, sized from NAMES so it stays aligned with
	 * the static arrays.
	 */
	public ColorSets() {
		labels = new String[NAMES.length];
		for (int i=0;i<labels.length;i++)
			labels[i] = "";
	}

}
