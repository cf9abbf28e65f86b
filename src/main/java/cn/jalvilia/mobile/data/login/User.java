/*
 * A serializable record of a user's login flags, credentials, profile, balance, statuscode and
 * message. Serializing it requires useraddress, when not null, to be serializable too.
 */
package cn.jalvilia.mobile.data.login;

import cn.jalvilia.mobile.data.Address;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 8702147556203523164L;
    public boolean is_login;
    public boolean auto_login;
    public String username;
    public String password;
    public long login_time;
    public String email;
    public String avatar;
    public int integral;
    public float money;
    public int grade;
    public String grade_description;
    public Address useraddress;
    public int statuscode;
    public String message;

}
