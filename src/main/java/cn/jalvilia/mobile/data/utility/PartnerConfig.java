/*
 * Constants for the payment setup: partner and seller IDs, an RSA public key, an RSA private key
 * and the plugin package file name.
 */
package cn.jalvilia.mobile.data.utility;

public class PartnerConfig {
	// 合作伙伴id
	public static final String PARTNER = "YOUR_PARTNER_ID"; //$NON-NLS-1$
	// 收款支付宝账号，用于接收付款方的货币，一个partner可有多个seller
	public static final String SELLER = "YOUR_PARTNER_ID"; //$NON-NLS-1$
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDADjWSYpZPzGozR0sfhQnsWXSfO5HGurCnkr2P7hsra0SM4kYgGKXRsKPc9oGy+A9UyJKKL3KO1IL22BHbWLEowbViwEneTHWkXSv1rheSCdqlhDyUcqnvtHGd329ZP13uYPGGWVZgfX2JQHfKpCh6MJn9Zz+Ehfvu5I9gBjcY0QIDAQABYEGJFinho8xkh9YsiAbL333MAHB0sfVh70WFhlUrLAKLyZ8EXJVjvOjVdDuMsAMTTcuSI+441EzCzu0YkJSZI9Zsmam1GXAeEWWCEZFHNQBZVa1Qb9jiv0aJO+vuK3Xk4JVllQIDAQAB";
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

	/**
	 * File name of the payment plugin package.
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk"; //$NON-NLS-1$
}
