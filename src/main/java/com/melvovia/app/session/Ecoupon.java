/*
 * Serializable record whose five fields match the ecoupon table columns, with eid as the key.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Ecoupon implements Serializable {
    public int eid;
    public String coupon_barcode;
    public String coupon_image;
    public String coupon_status;
    public String coupon_tnc;

    public Ecoupon() {}
}
