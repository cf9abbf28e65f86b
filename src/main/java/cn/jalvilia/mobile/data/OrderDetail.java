/*
 * Adds the cart's products and delivery address to an Order.
 */
package cn.jalvilia.mobile.data;

public class OrderDetail extends Order {

    private static final long serialVersionUID = 5489364846040990168L;
    public Product[] cart;
    public Address address;
}
