/*
 * A serializable holder for one order's ids, money amounts, status text and String timestamps,
 * with no behaviour of its own.
 */
package cn.jalvilia.mobile.data;

import java.io.Serializable;

public class Order implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized orders readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 145141055938546904L;
    public int id;
    public int express_id;
    public String express_no;
    public float user_id;
    public float fare;
    public float total_price;
    public String service;
    public float coupon_money;
    public int address_id;
    public String status;
    public String create_time;
    public String pay_time;
    public String express_time;
    public String confirm_time;
    public String realname;
    public float price;
    public float offer;
    public String couponkey;
    public String couponpassword;
    public String state;
    public float credit;
    public String express;
    public float origin;
}
