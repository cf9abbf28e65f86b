package cn.jalvilia.mobile.data;

public class JsonCouponList {

	/** 优惠卷列表的ID号码 */
	public int  id;
	/** 开始使用时间 */
	public String begin_time;
	/** 过期时间 */
	public String end_time;
	/** 优惠卷使用的Key */
	public String couponkey;
	/** 优惠卷使用的密码  */
	public String couponpassword;
	/** 0 为已经过期 1为可以使用 */
	public String status;
	/** 优惠卷的面额，单元：元 */
	public float money;
	/** 优惠卷是否已经使用 0为未使用 1为已使用 */
	public String consumed;
	
	/**
	 * Plain holder with public fields and no checks; status and consumed are strings, not numbers.
	 */
	public JsonCouponList() {
		
	}
	
}
