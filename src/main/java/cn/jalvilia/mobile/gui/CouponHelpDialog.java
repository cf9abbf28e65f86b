package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;

public class CouponHelpDialog extends Dialog {
	public CouponHelpDialog(Context context, int theme) {
		super(context, theme);
	}
}
