package com.alipay.android;

import android.app.Activity;
import android.os.Handler;

/**
 * STAND-IN for the payment plug-in that PayOrderActivity calls; the payment service is not rebuilt
 * here. It takes the order and answers every payment "not paid", through the plug-in's own
 * callback path: a message to the caller's Handler with the caller's what (AlixId.RQF_PAY) and a
 * result string whose resultStatus is not 9000 (paid).
 */
public class MobileSecurePayer {
	public static final String NOT_PAID = "resultStatus={6001};memo={未支付};result={}";

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		callback.sendMessage(callback.obtainMessage(what, NOT_PAID));
		return true;
	}
}
