/*
 * Brand screen that opens with the hot listing loaded and its tab highlighted.
 */
package cn.jalvilia.mobile.gui;

import android.os.Bundle;

public class BrandHotActivity extends BrandActivity {
	public static final String TAG = "BrandHotActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		select(BRAND_HOT);
	}
}
