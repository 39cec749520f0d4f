/*
 * Mirrors the store_ph table and holds ph_date as a string, not a Date.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store_ph implements Serializable {
    public int ph_id;
    public String ph_date;
    public String ph_name;

    public Store_ph() {}
}
