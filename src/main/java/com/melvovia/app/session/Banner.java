/*
 * Serializable record whose fields match the banner table columns in DatabaseHelper; dates and
 * popup are held as strings.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Banner implements Serializable {
    public int bid;
    public String image_en;
    public String image_ct;
    public String url_en;
    public String url_ct;
    public String date_from;
    public String date_to;
    public int priority;
    public String popup;

    public Banner() {}
}
