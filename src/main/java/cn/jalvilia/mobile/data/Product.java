/*
 * A serializable product record with ids, image paths, stock counters, market and team prices and
 * a begin and end time; it holds data only.
 */
package cn.jalvilia.mobile.data;

import java.io.Serializable;

public class Product implements Serializable {

    private static final long serialVersionUID = -8511328108639241330L;

    public int id;
    public int team_id;
    public int brand_id;
    public int web_id;

    public String title;
    public String name;
    public String image;
    public String thumb2;
    public String thumb;
    public String product;
    public int base_number;
    public int now_number;
    public int max_number;
    public float market_price;
    public float team_price;
    public int number;
    /**
     * Times here are long, unlike the String times in Order.
     */
    public long begin_time;
    public long end_time;
}
