/*
 * Serializable holder of an integer rvid and a facetime_id string.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Rx_video implements Serializable {
    public int rvid;
    public String facetime_id;

    public Rx_video() {}
}
