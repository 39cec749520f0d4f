/*
 * Serializable record matching the points table. Point amounts are strings because their columns
 * are varchar.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Points implements Serializable {
    public int pid;
    public String txndate;
    public String txnshop;
    public String txntype;
    public String basic_point;
    public String bonus_point;
    public String total_point;

    public Points() {}
}
