/*
 * Mirrors the store_district columns, and its scid shares its name with the key of
 * store_district_cat.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store_district implements Serializable {
    public int sdid;
    public int scid;
    public String area_en;
    public String area_ct;
    public int priority;

    public Store_district() {}
}
