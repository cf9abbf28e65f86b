/*
 * Pairs a team_id with a quantity; unlike User, it is not Serializable.
 */
package cn.jalvilia.mobile.data.login;

public class Cart {

    public int team_id;
    public int quantity;
}
