/*
 * Serializable record matching the redemption table, the same as Offer field for field.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Redemption implements Serializable {
    public int rid;
    public String redemption_item_code;
    public String title;
    public String item_details1;
    public String item_details2;
    public String item_details3;
    public String redeem_method;
    public String pic;

    public Redemption() {}
}
