/*
 * Defines the app's local SQLite schema as sixteen CREATE TABLE strings and hands them to
 * SQLiteOpenHelper. The constructor builds the strings. SQLiteOpenHelper then calls onCreate for a
 * new database file, which executes all sixteen, or onUpgrade when the stored version is lower
 * than the one passed in, which rebuilds only the user table. Column names match the field names
 * of the session record classes such as Banner and User. Both callbacks read the same strings, so
 * sCreateUserTb must describe the newest user layout for the upgrade inserts to land in it.
 */
package com.melvovia.app.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Statement texts are filled once in the constructor and afterwards only read by onCreate and
     * onUpgrade.
     */
    private String sCreateBannerTb;
    private String sCreateBonuspointsTb;
    private String sCreateConfigTb;
    private String sCreateEcouponTb;
    private String sCreateOfferTb;
    private String sCreatePointsTb;
    private String sCreateRedemptionTb;
    private String sCreateStoreTb;
    private String sCreateStoreDistrictCatTb;
    private String sCreateStoreDistrictTb;
    private String sCreateStoreServiceCatTb;
    private String sCreateStoreServiceTb;
    private String sCreateSubclubTb;
    private String sCreateUserTb;
    private String sCreateStorePhTb;
    private String sCreateSubclubPointsTb;

    /**
     * name, factory and version go straight to SQLiteOpenHelper. version is the number onUpgrade
     * later receives as newVer, so raising it above the stored value is what triggers the user
     * migration blocks.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        // If table's field added, please update here for create table, plz also update the upgrade part
        sCreateBannerTb = "CREATE TABLE banner (bid INTEGER PRIMARY KEY, image_en varchar(255), image_ct varchar(255), url_en varchar(255), url_ct varchar(255), date_from datetime, date_to datetime, priority INTEGER, popup char(1));";
        // SQLite treats varchar(255) as text affinity and enforces no length limit, so strings
        // longer than 255 characters are stored whole.
        sCreateBonuspointsTb = "CREATE TABLE bonuspoints (bpid INTEGER PRIMARY KEY, image_en varchar(255), image_ct varchar(255), title_en varchar(255), title_ct varchar(255), desc_en text, desc_ct text, date_from datetime, date_to datetime, priority INTEGER); ";
        // There are twenty-six columns in the same order as the Config fields. cid is the INTEGER
        // PRIMARY KEY and mannday is the only other integer column.
        sCreateConfigTb = "CREATE TABLE config (cid INTEGER PRIMARY KEY, iphone_version varchar(255), android_version varchar(255), iphone_tnc_url_en varchar(255), iphone_tnc_url_ct varchar(255), android_tnc_url_en varchar(255), android_tnc_url_ct varchar(255), redeem_hotline varchar(255), redeem_url_en varchar(255), redeem_url_ct varchar(255), subclub_url_en varchar(255), subclub_url_ct varchar(255), fgpass_url_en varchar(255), fgpass_url_ct varchar(255), rx_hotline varchar(255), rx_url_en varchar(255), rx_url_ct varchar(255), rx_time1_en varchar(255), rx_timetime1_en varchar(255), rx_time2_en varchar(255), rx_timetime2_en varchar(255), rx_time1_ct varchar(255), rx_timetime1_ct varchar(255), rx_time2_ct varchar(255), rx_timetime2_ct varchar(255), mannday INTEGER); ";

        // INTEGER PRIMARY KEY makes eid the rowid. An insert that omits eid receives the next
        // rowid, and one that reuses an existing eid conflicts with that row. The same holds for
        // the key of every table here.
        sCreateEcouponTb = "CREATE TABLE ecoupon (eid INTEGER PRIMARY KEY, coupon_barcode varchar(255), coupon_image varchar(255), coupon_status varchar(255), coupon_tnc varchar(255)); ";
        // offer and redemption have identical column lists, matching the identical fields of Offer
        // and Redemption.
        sCreateOfferTb = "CREATE TABLE offer (rid INTEGER PRIMARY KEY, redemption_item_code varchar(255), title varchar(255), item_details1 varchar(255), item_details2 varchar(255), item_details3 varchar(255), redeem_method varchar(255), pic varchar(255)); ";
        // Point amounts are varchar, so SQLite stores and compares them as text, and the Points
        // class holds them as strings too.
        sCreatePointsTb = "CREATE TABLE points (pid INTEGER PRIMARY KEY, txndate date, txnshop varchar(255), txntype varchar(255), basic_point varchar(255), bonus_point varchar(255), total_point varchar(255)); ";

        sCreateRedemptionTb = "CREATE TABLE redemption (rid INTEGER PRIMARY KEY, redemption_item_code varchar(255), title varchar(255), item_details1 varchar(255), item_details2 varchar(255), item_details3 varchar(255), redeem_method varchar(255), pic varchar(255)); ";
        // The coordinates use double, which SQLite gives REAL affinity. Opening hours are text
        // columns in en and ct pairs. The pm_, dt_ and tp_ groups each hold a title pair plus
        // three numbered time, timetime and lunchtime triples per suffix.
        sCreateStoreTb = "CREATE TABLE store (sid INTEGER PRIMARY KEY, lenlng_lat double, lenlng_lon double, icon varchar(255), location_en varchar(255), location_ct varchar(255), address_en varchar(255), address_ct varchar(255), time1_en varchar(255), timetime1_en varchar(255), time2_en varchar(255), timetime2_en varchar(255), time3_en varchar(255), timetime3_en varchar(255), time1_ct varchar(255), timetime1_ct varchar(255), time2_ct varchar(255), timetime2_ct varchar(255), time3_ct varchar(255), timetime3_ct varchar(255), area_id1 int, area_id2 int, code varchar(255), pm_title_en varchar(255), pm_title_ct varchar(255), pm_time1_en varchar(255), pm_timetime1_en varchar(255), pm_lunchtime1_en varchar(255), pm_time2_en varchar(255), pm_timetime2_en varchar(255), pm_lunchtime2_en varchar(255), pm_time3_en varchar(255), pm_timetime3_en varchar(255), pm_lunchtime3_en varchar(255), pm_time1_ct varchar(255), pm_timetime1_ct varchar(255), pm_lunchtime1_ct varchar(255), pm_time2_ct varchar(255), pm_timetime2_ct varchar(255), pm_lunchtime2_ct varchar(255), pm_time3_ct varchar(255), pm_timetime3_ct varchar(255), pm_lunchtime3_ct varchar(255), dt_title_en varchar(255), dt_title_ct varchar(255), dt_time1_en varchar(255), dt_timetime1_en varchar(255), dt_lunchtime1_en varchar(255), dt_time2_en varchar(255), dt_timetime2_en varchar(255), dt_lunchtime2_en varchar(255), dt_time3_en varchar(255), dt_timetime3_en varchar(255), dt_lunchtime3_en varchar(255), dt_time1_ct varchar(255), dt_timetime1_ct varchar(255), dt_lunchtime1_ct varchar(255), dt_time2_ct varchar(255), dt_timetime2_ct varchar(255), dt_lunchtime2_ct varchar(255), dt_time3_ct varchar(255), dt_timetime3_ct varchar(255), dt_lunchtime3_ct varchar(255), tp_title_en varchar(255), tp_title_ct varchar(255), tp_time1_en varchar(255), tp_timetime1_en varchar(255), tp_lunchtime1_en varchar(255), tp_time2_en varchar(255), tp_timetime2_en varchar(255), tp_lunchtime2_en varchar(255), tp_time3_en varchar(255), tp_timetime3_en varchar(255), tp_lunchtime3_en varchar(255), tp_time1_ct varchar(255), tp_timetime1_ct varchar(255), tp_lunchtime1_ct varchar(255), tp_time2_ct varchar(255), tp_timetime2_ct varchar(255), tp_lunchtime2_ct varchar(255), tp_time3_ct varchar(255), tp_timetime3_ct varchar(255), tp_lunchtime3_ct varchar(255), detail_ct varchar(255), detail_en varchar(255), priority int); ";
        sCreateStoreDistrictCatTb = "CREATE TABLE store_district_cat (scid INTEGER PRIMARY KEY, area_en varchar(255), area_ct varchar(255), priority int); ";
        // scid carries the same name as the key of store_district_cat, but no REFERENCES clause is
        // declared, so SQLite does not check that the value exists there.
        sCreateStoreDistrictTb = "CREATE TABLE store_district (sdid INTEGER PRIMARY KEY, scid int, area_en varchar(255), area_ct varchar(255), priority int); ";
        sCreateStoreServiceCatTb = "CREATE TABLE store_service_cat (sscid INTEGER PRIMARY KEY, name_en varchar(255), name_ct varchar(255), priority int); ";
        // This follows the same pattern: sscid names the key of store_service_cat without a
        // REFERENCES clause.
        sCreateStoreServiceTb = "CREATE TABLE store_service (ssid INTEGER PRIMARY KEY, sscid int, scode varchar(255), priority int); ";
        sCreateSubclubTb = "CREATE TABLE subclub (cid INTEGER PRIMARY KEY, code varchar(255), logopic varchar(255), txntype varchar(255), point varchar(255)); ";
        // The string must list every column named by the onUpgrade INSERT statements, since they
        // target this layout. token_expire has no declared type, so SQLite gives it no affinity
        // and keeps each value in the type it was inserted with.
        sCreateUserTb = "CREATE TABLE user (uid INTEGER PRIMARY KEY, card_id varchar(255), password varchar(255), bonus_point_balance varchar(255)," +
                "current_year_point varchar(255),current_year_expiry_date varchar(255),next_year_point varchar(255)," +
                "next_year_expiry_date varchar(255),pointvalue varchar(255),accesstoken varchar(255),refreshtoken varchar(255),token_expire); ";
        // datetime columns get NUMERIC affinity in SQLite, yet formatted date strings that do not
        // look like numbers stay text. Store_ph holds ph_date as a String.
        sCreateStorePhTb = "CREATE TABLE store_ph (ph_id INTEGER PRIMARY KEY, ph_date datetime, ph_name varchar(255)); ";
        // The table name is mixed-case, but SQLite matches table names case-insensitively, so
        // queries may spell it in any case.
        sCreateSubclubPointsTb = "CREATE TABLE subclubPoints (spid INTEGER PRIMARY KEY, txndate date, txnshop varchar(255), txntype varchar(255), subclub_point varchar(255)); ";
    }

    /**
     * SQLiteOpenHelper calls this only for a database with no schema yet, and upgraded installs
     * never reach it. Statement order does not matter because no table references another.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sCreateBannerTb);
        db.execSQL(sCreateBonuspointsTb);
        db.execSQL(sCreateConfigTb);
        db.execSQL(sCreateEcouponTb);
        db.execSQL(sCreateOfferTb);
        db.execSQL(sCreatePointsTb);
        db.execSQL(sCreateRedemptionTb);
        db.execSQL(sCreateStoreTb);
        db.execSQL(sCreateStoreDistrictCatTb);
        db.execSQL(sCreateStoreDistrictTb);
        db.execSQL(sCreateStoreServiceCatTb);
        db.execSQL(sCreateStoreServiceTb);
        db.execSQL(sCreateSubclubTb);
        db.execSQL(sCreateUserTb);
        db.execSQL(sCreateStorePhTb);
        db.execSQL(sCreateSubclubPointsTb);
    }

    /**
     * Only user is migrated; all other tables keep their shape. Each block copies user aside,
     * recreates it from sCreateUserTb and refills it. Every block from oldVer up to newVer runs,
     * in order, so each reads the columns the one before it left.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // With oldVer 3 and newVer 6, all three blocks run in turn; with oldVer 5 and newVer 6,
        // only the last one does. SQLiteOpenHelper runs onUpgrade inside one transaction, so an
        // exception in any block rolls back every block and the stored version stays at oldVer.
        if(oldVer <= 3 && newVer >= 4) {
            // This clears a copy left by an earlier block or run, because CREATE TABLE ... AS
            // fails when the name already exists.
            db.execSQL("DROP TABLE IF EXISTS `user_version2`");
            // The copy keeps the rows and column names but not the PRIMARY KEY, so it serves only
            // as a data holder for the insert below.
            db.execSQL("create table 'user_version2' as select * from 'user';");
            // user must be dropped first, because CREATE TABLE without IF NOT EXISTS fails on an
            // existing name.
            db.execSQL("DROP TABLE IF EXISTS `user`");
            db.execSQL(sCreateUserTb);
            // Columns this version lacked get fixed values: '0' for the point columns and '' for
            // the expiry dates. accesstoken, refreshtoken and token_expire are not named, so they
            // become NULL unless later blocks overwrite them. OR REPLACE keeps the last row
            // inserted for any repeated uid.
            String sql =  "INSERT OR REPLACE INTO 'user' (uid,card_id,password,bonus_point_balance,current_year_point,current_year_expiry_date,next_year_point,next_year_expiry_date, pointvalue)" +
                    " select uid,card_id,password,bonus_point_balance,'0','','0','','0' FROM 'user_version2';";
            db.execSQL(sql);
        }
        // This block carries the version-4 point columns across and writes '' into accesstoken and
        // token_expire, replacing the NULLs the block above left when both run.
        if(oldVer <= 4 && newVer >= 5) {
            db.execSQL("DROP TABLE IF EXISTS `user_version2`");
            db.execSQL("create table 'user_version2' as select * from 'user';");
            db.execSQL("DROP TABLE IF EXISTS `user`");
            db.execSQL(sCreateUserTb);
            String sql =  "INSERT OR REPLACE INTO 'user' (uid,card_id,password,bonus_point_balance,current_year_point,current_year_expiry_date,next_year_point,next_year_expiry_date, pointvalue,accesstoken,token_expire)" +
                    " select uid,card_id,password,bonus_point_balance,current_year_point,current_year_expiry_date,next_year_point,next_year_expiry_date,pointvalue,'',''  FROM 'user_version2';";
            db.execSQL(sql);
        }
        // This block keeps accesstoken and token_expire from the copy and sets refreshtoken to ''.
        // Traced from oldVer 3, a row ends with current_year_point '0', pointvalue '0', both
        // expiry dates '', and accesstoken, refreshtoken and token_expire all ''.
        if(oldVer <= 5 && newVer >= 6) {
            db.execSQL("DROP TABLE IF EXISTS `user_version2`");
            db.execSQL("create table 'user_version2' as select * from 'user';");
            db.execSQL("DROP TABLE IF EXISTS `user`");
            db.execSQL(sCreateUserTb);
            String sql =  "INSERT OR REPLACE INTO 'user' (uid,card_id,password,bonus_point_balance,current_year_point,current_year_expiry_date,next_year_point,next_year_expiry_date, pointvalue,accesstoken,refreshtoken,token_expire)" +
                    " select uid,card_id,password,bonus_point_balance,current_year_point,current_year_expiry_date,next_year_point,next_year_expiry_date,pointvalue,accesstoken,'',token_expire  FROM 'user_version2';";
            db.execSQL(sql);
        }
    }
}
