/*
 * A dialog that shows coupon_help in the theme given to the constructor; the close view is its
 * only listener, and any click it handles dismisses the dialog.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * 优惠券使用规则：SetCouponActivity's help button shows it; close dismisses it.
 */
public class CouponHelpDialog extends Dialog implements View.OnClickListener {

	public CouponHelpDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_help);
		findViewById(R.id.close).setOnClickListener(this);
	}

	public void onClick(View v) {
		dismiss();
	}
}
