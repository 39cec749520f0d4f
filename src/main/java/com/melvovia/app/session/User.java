/*
 * Serializable record whose twelve fields match the user table columns built by DatabaseHelper.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class User implements Serializable {
    public int uid;
    public String card_id;
    public String password;
    public String bonus_point_balance;
    public String current_year_point;
    public String current_year_expiry_date;
    public String next_year_point;
    public String next_year_expiry_date;
    public String pointvalue;
    /**
     * DatabaseHelper.onUpgrade fills these three token fields with '' when it migrates older user
     * rows to version 6.
     */
    public String accesstoken;
    public String refreshtoken;
    public String token_expire;

    public User() {}
}
