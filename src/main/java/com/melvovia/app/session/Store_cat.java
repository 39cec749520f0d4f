/*
 * Serializable holder of an integer scid and a single name string.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store_cat implements Serializable {

    public int scid;
    public String name;

    public Store_cat() {}
}
