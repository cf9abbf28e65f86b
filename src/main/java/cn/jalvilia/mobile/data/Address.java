package cn.jalvilia.mobile.data;

import java.io.Serializable;

/**
 * Implements Serializable; changing serialVersionUID makes copies serialized before the change
 * fail to load.
 */
public final class Address implements Serializable {

	private static final long serialVersionUID = 1883569383947991112L;
	/** 送货地址编号 */
	public int id;
	/** 用户ID */
	public int user_id;
	/** 收货人 */
	public String realname;
	/** 手机号码 */
	public String mobile;
	/** 固定电话 */
	public String tel;
	/** 省市县 */
	public String area;
	/** 详细地址 */
	public String address;
	/** 邮政编码 */
	public String zipcode;
	/** 是否默认地址 */
	public int ismain;
	public int ismy;
	/** 是否删除 */
	public int isdel;
	/** 添加时间 */
	public long create_time;
	/** 省市县ID */
	public int areacode;
	
	public Address() {
	}
}
