/*
 * Plain mutable record of one reading event: user, item, product and points identifiers, a date,
 * and three long counters, each with a getter and a setter. The trailing field comments give the
 * upper-case form of the keys that TrackListRegisterRequest sends each value under.
 */
package net.jalsavo.papyrus.tracker;

import java.util.Date;

public class TrackRecord {

    private String mUser; // USER_ID
    private String mItem; // ITEM_ID
    private String mProduct; // PRODUCT_ID
    private String mPoints; // POINTS_ID
    /**
     * Left null until set, and a TrackListRegisterRequest built from a record without a date
     * fails.
     */
    private Date mDate; // READ_AT
    /**
     * The numeric fields default to 0 when never set and are sent as they are.
     */
    private long mDuration; // DURATION
    private long mLocation; // LOCATION
    private long mVolume; // VOLUME

    public void setUser(String user) {
        mUser = user;
    }

    public String getUser() {
        return mUser;
    }

    public void setItem(String item) {
        mItem = item;
    }

    public String getItem() {
        return mItem;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setPoints(String points) {
        mPoints = points;
    }

    public String getPoints() {
        return mPoints;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public long getLocation() {
        return mLocation;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }

    public long getVolume() {
        return mVolume;
    }

}
