/*
 * Serializable record matching the store_district_cat table, keyed by scid.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store_district_cat implements Serializable {
    public int scid;
    public String area_en;
    public String area_ct;
    public int priority;

    public Store_district_cat() {}
}
