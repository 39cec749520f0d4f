/*
 * Serializable record whose fields match the columns of the store table in DatabaseHelper by name,
 * order and count. sid, the coordinates, the two area ids and priority are numeric, and every
 * other field is a string.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store implements Serializable {
    public int sid;
    /**
     * These are double, like their double columns, and are the only floating-point fields.
     */
    public double lenlng_lat;
    public double lenlng_lon;
    public String icon;
    public String location_en;
    public String location_ct;
    public String address_en;
    public String address_ct;
    /**
     * These are six time/timetime pairs: numbered 1 to 3 with _en, then the same three with _ct.
     */
    public String time1_en;
    public String timetime1_en;
    public String time2_en;
    public String timetime2_en;
    public String time3_en;
    public String timetime3_en;
    public String time1_ct;
    public String timetime1_ct;
    public String time2_ct;
    public String timetime2_ct;
    public String time3_ct;
    public String timetime3_ct;
    /**
     * area_id1 and area_id2 are declared int in the store table, so both stay numeric here.
     */
    public int area_id1;
    public int area_id2;
    public String code;
    /**
     * The pm_ block holds a title pair, then three numbered time, timetime and lunchtime triples
     * for _en and again for _ct, 20 fields in all.
     */
    public String pm_title_en;
    public String pm_title_ct;
    public String pm_time1_en;
    public String pm_timetime1_en;
    public String pm_lunchtime1_en;
    public String pm_time2_en;
    public String pm_timetime2_en;
    public String pm_lunchtime2_en;
    public String pm_time3_en;
    public String pm_timetime3_en;
    public String pm_lunchtime3_en;
    public String pm_time1_ct;
    public String pm_timetime1_ct;
    public String pm_lunchtime1_ct;
    public String pm_time2_ct;
    public String pm_timetime2_ct;
    public String pm_lunchtime2_ct;
    public String pm_time3_ct;
    public String pm_timetime3_ct;
    public String pm_lunchtime3_ct;
    /**
     * The dt_ block repeats the pm_ layout field for field, another 20 strings.
     */
    public String dt_title_en;
    public String dt_title_ct;
    public String dt_time1_en;
    public String dt_timetime1_en;
    public String dt_lunchtime1_en;
    public String dt_time2_en;
    public String dt_timetime2_en;
    public String dt_lunchtime2_en;
    public String dt_time3_en;
    public String dt_timetime3_en;
    public String dt_lunchtime3_en;
    public String dt_time1_ct;
    public String dt_timetime1_ct;
    public String dt_lunchtime1_ct;
    public String dt_time2_ct;
    public String dt_timetime2_ct;
    public String dt_lunchtime2_ct;
    public String dt_time3_ct;
    public String dt_timetime3_ct;
    public String dt_lunchtime3_ct;
    /**
     * The tp_ block repeats the same 20-field layout once more.
     */
    public String tp_title_en;
    public String tp_title_ct;
    public String tp_time1_en;
    public String tp_timetime1_en;
    public String tp_lunchtime1_en;
    public String tp_time2_en;
    public String tp_timetime2_en;
    public String tp_lunchtime2_en;
    public String tp_time3_en;
    public String tp_timetime3_en;
    public String tp_lunchtime3_en;
    public String tp_time1_ct;
    public String tp_timetime1_ct;
    public String tp_lunchtime1_ct;
    public String tp_time2_ct;
    public String tp_timetime2_ct;
    public String tp_lunchtime2_ct;
    public String tp_time3_ct;
    public String tp_timetime3_ct;
    public String tp_lunchtime3_ct;
    /**
     * detail_ct comes before detail_en here and in the table, unlike the en-first order of the
     * other pairs.
     */
    public String detail_ct;
    public String detail_en;
    public int priority;

    public Store() {}
}
