/*
 * Plain holder for one stored message: doorbell uid, alert text, event time, type code and url.
 * Each field has a getter and a setter with no checks, so any value, null included, is kept
 * exactly as given.
 */
package com.solvodor.lib.db;

import java.io.Serializable;

/**
 * One row of the message table. Serializable so it can travel as an Intent extra.
 */
public class Message implements Serializable {
    /**
     * The serial id is fixed at 1, so Java serialization accepts a stored instance whatever
     * changes are made to the class body.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The doorbell uid this message belongs to; the database tests select, update and delete
     * messages by it.
     */
    private String uid;
    private String alert;
    /**
     * Event time in seconds.
     */
    private long time;
    /**
     * 1 motion, 2000 missed call, 2001 answered call. Stored in the event_type column.
     */
    private int type;
    private String url;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
