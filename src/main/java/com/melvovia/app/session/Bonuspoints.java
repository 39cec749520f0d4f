/*
 * Serializable record mirroring the bonuspoints table columns, with its datetime and text columns
 * held here as plain strings.
 */
package com.melvovia.app.session;

import java.io.Serializable;

public class Bonuspoints implements Serializable {
    public int bpid;
    public String image_en;
    public String image_ct;
    public String title_en;
    public String title_ct;
    public String desc_en;
    public String desc_ct;
    public String date_from;
    public String date_to;
    public int priority;

    public Bonuspoints() {}
}
