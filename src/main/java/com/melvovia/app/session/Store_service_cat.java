/*
 * Serializable record matching the store_service_cat table, keyed by sscid.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store_service_cat implements Serializable {
    public int sscid;
    public String name_en;
    public String name_ct;
    public int priority;

    public Store_service_cat() {}
}
