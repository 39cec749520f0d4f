/*
 * Serializable record matching the subclubPoints table. subclub_point is text, as in its column.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class SubclubPoints implements Serializable {
    public int spid;
    public String txndate;
    public String txnshop;
    public String txntype;
    public String subclub_point;

    public SubclubPoints() {}
}
