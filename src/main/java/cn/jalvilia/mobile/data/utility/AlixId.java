/*
 * Request codes for payment and install-check, numbered up from BASE_ID.
 */
package cn.jalvilia.mobile.data.utility;

public final class AlixId {
	public static final int BASE_ID = 0x000;

	public static final int RQF_PAY = BASE_ID + 1;

	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
}
