/*
 * Brand screen that opens with the star listing loaded and its tab highlighted.
 */
package cn.jalvilia.mobile.gui;

import android.os.Bundle;

public class BrandStarActivity extends BrandActivity {
	public static final String TAG = "BrandStarActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		select(BRAND_STAR);
	}
}
