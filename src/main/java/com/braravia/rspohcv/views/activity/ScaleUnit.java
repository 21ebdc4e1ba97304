/*
 * Map scale units with their length in metres: mile, nautical mile, kilometre.
 */
package com.braravia.rspohcv.views.activity;

enum ScaleUnit {
	MILE("mile", 1609.344F), NM("nm", 1852.0F), KM("km", 1000.0F);

	String unit;
	float ratio;

	ScaleUnit(String unit, float ratio) {
		this.unit = unit;
		this.ratio = ratio;

	}
}
