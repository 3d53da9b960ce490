package com.lx862.mtrmap.mapdata;

/**
 * Visual role for one serving route inside an aggregate track.
 *
 * <p>The widths are relative stacking widths, not direct end widths.</p>
 */
public enum RouteLineStyle {
	/** Standard width inside a shared corridor. */
	NORMAL(1.0),
	/** Light-rail/tram family width inside shared or standalone corridors. */
	LIGHT_RAIL(0.7),
	/** High-speed width; drawn with white block stripes when wide enough. */
	HIGH_SPEED(1.0);

	public final double width;

	RouteLineStyle(double width) {
		this.width = width;
	}

	/**
	 * Exact, case-sensitive match on the constant name; null or any unrecognised value falls back
	 * to NORMAL instead of throwing.
	 */
	public static RouteLineStyle fromName(String value) {
		for (RouteLineStyle style : values()) {
			if (style.name().equals(value)) return style;
		}
		return NORMAL;
	}
}
