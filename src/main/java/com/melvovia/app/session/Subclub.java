/*
 * Serializable record matching the subclub table. point is a string, like its varchar column.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Subclub implements Serializable {
    public int cid;
    public String code;
    public String logopic;
    public String txntype;
    public String point;

    public Subclub() {}
}
