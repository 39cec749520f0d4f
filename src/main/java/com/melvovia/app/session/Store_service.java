/*
 * Holds the store_service columns, with sscid listed before the ssid key.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Store_service implements Serializable {
    public int sscid;
    public int ssid;
    public String scode;
    public int priority;

    public Store_service() {
    }
}
