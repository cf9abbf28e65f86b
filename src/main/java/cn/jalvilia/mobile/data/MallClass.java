/*
 * A plain serializable holder for a title, suffix, lable and url, with no logic.
 */
package cn.jalvilia.mobile.data;

import java.io.Serializable;

public final class MallClass implements Serializable {
    private static final long serialVersionUID = -139578958669508472L;
    public String title;
    public String suffix;
    public String lable;
    public String url;
}
