/*
 * Serializable record whose 26 fields match the columns of the config table in DatabaseHelper,
 * name for name and in order. cid and mannday are ints, and the rest are strings.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Config implements Serializable {
    public int cid;
    public String iphone_version;
    public String android_version;
    public String iphone_tnc_url_en;
    public String iphone_tnc_url_ct;
    public String android_tnc_url_en;
    public String android_tnc_url_ct;
    public String redeem_hotline;
    public String redeem_url_en;
    public String redeem_url_ct;
    public String subclub_url_en;
    public String subclub_url_ct;
    public String fgpass_url_en;
    public String fgpass_url_ct;
    public String rx_hotline;
    public String rx_url_en;
    public String rx_url_ct;
    /**
     * These are four time/timetime pairs: numbered 1 and 2 with _en, then the same two with _ct.
     */
    public String rx_time1_en;
    public String rx_timetime1_en;
    public String rx_time2_en;
    public String rx_timetime2_en;
    public String rx_time1_ct;
    public String rx_timetime1_ct;
    public String rx_time2_ct;
    public String rx_timetime2_ct;
    public int mannday;

    public Config() {}
}
