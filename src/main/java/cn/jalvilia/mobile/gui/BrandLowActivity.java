/*
 * Brand screen that opens with the low listing loaded and its tab highlighted.
 */
package cn.jalvilia.mobile.gui;

import android.os.Bundle;

public class BrandLowActivity extends BrandActivity {
	public static final String TAG = "BrandLowActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		select(BRAND_LOW);
	}
}
