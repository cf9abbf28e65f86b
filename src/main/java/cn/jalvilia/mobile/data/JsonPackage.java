/*
 * Serializable holder that groups a delivery Address with order arrays, id strings and express
 * fields, and has no behaviour of its own.
 */
package cn.jalvilia.mobile.data;

import java.io.Serializable;

public class JsonPackage implements Serializable {

	private static final long serialVersionUID = 2071178908819194702L;
	public int id;
	public Address address;
	public int[] order;
	public String order_ids;
	public String event_ids;
	public int express_id;
	public String express_no;
	public String express_time;
	public int express_status;
	public String delay_time;
	public String express_name;
	public OrderDetail[] orders;
	public String ex_ids;

}
