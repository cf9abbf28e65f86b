/*
 * Brand screen that opens with the new listing loaded and its tab highlighted.
 */
package cn.jalvilia.mobile.gui;

import android.os.Bundle;

public class BrandNewActivity extends BrandActivity {
	public static final String TAG = "BrandNewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		select(BRAND_NEW);
	}
}
