/*
 * SQLite store "bell.db" at version 1, with two tables: bell holds one row per device uid with its
 * settings, versions, battery and PIR values, and message holds event records keyed only by uid
 * and time. A single instance is built lazily through getInstance, which IotcManager.getDatabase
 * calls with the stored application context. Device reads rebuild each CameraDevice through
 * IotcManager.newDevice and attach new BellInfo and PirMotion objects. saveDevice updates or
 * inserts by uid. Message reads come back newest first.
 */
package com.solvodor.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile DatabaseHelper instance = null;

    /**
     * Only the context from the first call is used. Later calls return the same instance and
     * ignore their argument.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(ctx);
                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // Version 1 with no cursor factory. Raising the version number calls onUpgrade, which does
        // nothing, so existing tables would keep their old columns.
        super(context, "bell.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Both statements use "if not exists", so running them against existing tables has no
        // effect.
        sqLiteDatabase.execSQL(buildBellTableSql());
        sqLiteDatabase.execSQL(buildMessageTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * selection is a WHERE clause whose ? placeholders are filled from selectionArgs. A null
     * selection returns every message. Any exception is printed and the rows read so far are
     * returned, so the result is never null but may be empty or partial.
     */
    public List<Message> queryMessages(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        List<Message> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // "time desc" sorts the largest time first.
            cursor = db.query("message", null, selection, selectionArgs, null, null, "time desc");
            while (cursor.moveToNext()) {
                Message message = new Message();
                message.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                message.setAlert(cursor.getString(cursor.getColumnIndex("alert")));
                message.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                message.setType(cursor.getInt(cursor.getColumnIndex("event_type")));
                message.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                messageList.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageList;
    }

    /**
     * A null message is ignored. The message table has no key, so inserting the same uid and time
     * twice stores two rows.
     */
    public void insertMessage(Message message) {
        if (message != null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("uid", message.getUid());
            values.put("url", message.getUrl());
            values.put("event_type", message.getType());
            values.put("time", message.getTime());
            values.put("alert", message.getAlert());
            db.insert("message", null, values);
        }
    }

    /**
     * Matches rows on time and uid together rather than a key. Every row with that pair gets the
     * same values, and if none match nothing is written or inserted.
     */
    public void updateMessage(Message message) {
        if (message != null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("uid", message.getUid());
            values.put("url", message.getUrl());
            values.put("event_type", message.getType());
            values.put("time", message.getTime());
            values.put("alert", message.getAlert());
            // The time argument goes in as its decimal text from String.valueOf.
            db.update("message", values, "time=? and uid=?", new String[]{String.valueOf(message.getTime()), message.getUid()});
        }
    }

    /**
     * Reads every bell row with no ORDER BY, so the list order is whatever SQLite returns. On any
     * exception it prints the error and returns the devices built so far.
     */
    public List<CameraDevice> queryDevices() {
        SQLiteDatabase db = getReadableDatabase();
        List<CameraDevice> deviceList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("bell", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Each row becomes a new IotcCameraDevice through IotcManager.newDevice, not a
                // cached object.
                CameraDevice device = IotcManager.newDevice(cursor.getString(cursor.getColumnIndex("uid")));
                device.setName(cursor.getString(cursor.getColumnIndex("name")));
                device.setUsername(cursor.getString(cursor.getColumnIndex("u_name")));
                device.setPassword(cursor.getString(cursor.getColumnIndex("u_pwd")));
                device.setFlipState(cursor.getInt(cursor.getColumnIndex("flip")));
                device.setResolution(cursor.getInt(cursor.getColumnIndex("resolution")));
                device.setNightVision(cursor.getInt(cursor.getColumnIndex("night_vision")));
                device.setSpeakerVolume(cursor.getInt(cursor.getColumnIndex("volume")));
                device.setNotificationCount(cursor.getInt(cursor.getColumnIndex("notification_count")));
                String mcu = cursor.getString(cursor.getColumnIndex("mcu"));
                String hardware = cursor.getString(cursor.getColumnIndex("hardware"));
                int battery = cursor.getInt(cursor.getColumnIndex("battery"));
                // BellInfo and PirMotion are built for every row, even one saved while
                // getBellInfo() or getPirMotion() returned null, so devices read back never carry
                // null for these.
                device.setBellInfo(new CameraDevice.BellInfo(mcu, hardware, battery));
                int pir_status = cursor.getInt(cursor.getColumnIndex("pir_status"));
                int pir_strength = cursor.getInt(cursor.getColumnIndex("pir_strength"));
                device.setPirMotion(new CameraDevice.PirMotion(pir_status, pir_strength));
                deviceList.add(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceList;
    }

    /**
     * Upsert by uid: a lookup on uid decides between update and insert, which relies on uid being
     * the bell primary key. A null device is ignored.
     */
    public void saveDevice(CameraDevice device) {
        if (device != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("bell", new String[]{"uid"}, "uid=?", new String[]{device.getUid()}, null, null, null);
            ContentValues values = new ContentValues();
            values.put("uid", device.getUid());
            values.put("name", device.getName());
            values.put("u_name", device.getUsername());
            values.put("u_pwd", device.getPassword());
            values.put("flip", device.getFlipState());
            values.put("resolution", device.getResolution());
            values.put("volume", device.getSpeakerVolume());
            values.put("night_vision", device.getNightVision());
            values.put("notification_count", device.getNotificationCount());
            // When BellInfo is null its columns are left out of values. An update then keeps the
            // stored mcu, hardware and battery, and an insert leaves them null. PirMotion below
            // follows the same rule.
            if (device.getBellInfo() != null) {
                values.put("mcu", device.getBellInfo().getMcuVersion());
                values.put("hardware", device.getBellInfo().getHardVersion());
                values.put("battery", device.getBellInfo().getBatteryCapacity());
            }
            if (device.getPirMotion() != null) {
                values.put("pir_status", device.getPirMotion().getPirStatus());
                values.put("pir_strength", device.getPirMotion().getPirStrength());
            }
            // A row exists for this uid when the lookup cursor has a first row.
            if (cursor.moveToNext()) {
                db.update("bell", values, "uid=?", new String[]{device.getUid()});
            } else {
                db.insert("bell", null, values);
            }
            cursor.close();
        }
    }

    /**
     * Removes only the bell row. Messages stored under the same uid stay until deleteMessages is
     * called.
     */
    public void deleteDevice(CameraDevice device) {
        if (device != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("bell", "uid=?", new String[]{device.getUid()});
        }
    }

    /**
     * A null or empty uid returns null without opening the database. A uid with no row also
     * returns null. Fields map as in queryDevices.
     */
    public CameraDevice findDevice(String uid) {
        if (Checks.isEmptyString(uid)) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("bell", null, "uid=?", new String[]{uid}, null, null, null);
        CameraDevice device = null;
        if (cursor.moveToNext()) {
            // The argument uid is used directly. It equals the stored one because the query
            // matched on it.
            device = IotcManager.newDevice(uid);
            device.setName(cursor.getString(cursor.getColumnIndex("name")));
            device.setUsername(cursor.getString(cursor.getColumnIndex("u_name")));
            device.setPassword(cursor.getString(cursor.getColumnIndex("u_pwd")));
            device.setFlipState(cursor.getInt(cursor.getColumnIndex("flip")));
            device.setResolution(cursor.getInt(cursor.getColumnIndex("resolution")));
            device.setNightVision(cursor.getInt(cursor.getColumnIndex("night_vision")));
            device.setSpeakerVolume(cursor.getInt(cursor.getColumnIndex("volume")));
            device.setNotificationCount(cursor.getInt(cursor.getColumnIndex("notification_count")));
            String mcu = cursor.getString(cursor.getColumnIndex("mcu"));
            String hardware = cursor.getString(cursor.getColumnIndex("hardware"));
            int battery = cursor.getInt(cursor.getColumnIndex("battery"));
            device.setBellInfo(new CameraDevice.BellInfo(mcu, hardware, battery));
            int pir_status = cursor.getInt(cursor.getColumnIndex("pir_status"));
            int pir_strength = cursor.getInt(cursor.getColumnIndex("pir_strength"));
            device.setPirMotion(new CameraDevice.PirMotion(pir_status, pir_strength));
        }
        cursor.close();
        return device;
    }

    public void deleteMessages(String uid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("message", "uid=?", new String[]{uid});
    }

    /**
     * With a null where clause, every message row is deleted.
     */
    public void deleteAllMessages() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("message", null, null);
    }

    /**
     * uid is the text primary key, which gives one row per device and which saveDevice's
     * update-or-insert depends on.
     */
    private String buildBellTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("bell").append(" (")
                .append("uid").append(" text primary key,")
                .append("name").append(" text,")
                .append("u_name").append(" text,")
                .append("u_pwd").append(" text,")
                .append("flip").append(" integer,")
                .append("resolution").append(" integer,")
                .append("night_vision").append(" integer,")
                .append("volume").append(" integer,")
                .append("mcu").append(" text,")
                .append("hardware").append(" text,")
                .append("battery").append(" integer,")
                .append("pir_status").append(" integer,")
                .append("pir_strength").append(" integer,")
                .append("notification_count").append(" integer);");
        return sb.toString();
    }

    /**
     * No primary key or unique constraint, so duplicate uid and time pairs are allowed.
     */
    private String buildMessageTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("message").append(" (")
                .append("uid").append(" text,")
                .append("time").append(" integer,")
                .append("alert").append(" text,")
                .append("event_type").append(" integer,")
                .append("url").append(" text);");
        return sb.toString();
    }
}
