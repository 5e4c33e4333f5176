/*
 * Wraps the SQLite events table. open gets a writable database from BGSqlHelper, and registerEvent
 * copies the known columns from an event's JSON into a new row. fetchPendingEventsForSending reads
 * every row back into two cached lists, start events and the rest, which getAllStartPendingEvents
 * and getAllPendingEvents then return. open must come before any database method, since db is set
 * only there. deleteEventById removes rows once they have been sent.
 */
package com.galnetec.galnetec_android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BGEventsDAO {

    private SQLiteDatabase db;
    private String db_path;

    private final String TAG = "APEDAO";
    private BGSqlHelper dbhelper;

    public BGEventsDAO(Context context) {
        // dbhelper is always null at this point in a constructor, so a new helper is always
        // created.
        if (dbhelper == null)
            dbhelper = new BGSqlHelper(context);
    }

    /**
     * This constructor creates no helper, so open does nothing and db stays null for such an
     * instance.
     */
    public BGEventsDAO(String name) {
        db_path = name;
    }

    public void open() throws SQLException {

        if (dbhelper != null) {
            db = dbhelper.getWritableDatabase();
            db_path = db.getPath();
            BGUtils.BGLogDebug(TAG, " DB PATH " + db_path);
        }

    }

    public void close() {
        if (dbhelper != null)
            dbhelper.close();
        if (db != null && db.isOpen())
            db.close();
    }

    public long registerEvent(JSONObject event) {
        String val;
        ContentValues values = new ContentValues();

        // Only the columns listed in BGSqlHelper.EVENTS_COLUMNS are stored, and other JSON keys
        // are dropped. A missing key leaves its column unset, and getString turns a nested object
        // such as data into its JSON text.
        for (String colName : BGSqlHelper.EVENTS_COLUMNS) {
            try {
                val = event.getString(colName);
            } catch (JSONException e) {
                // value not found in json object
                continue;
            }
            values.put(colName, val);
        }

        BGUtils.BGLogError(TAG, "register event  " + event.toString());
        BGUtils.BGLogError(TAG, "content values " + values.toString());

        // Returns the new row id, or -1 if the insert fails.
        long insertId = db.insert("events", null, values);
        return insertId;
    }

    public void deleteAllData(String tableName) {
        db.delete(tableName, null, null);
    }


    /**
     * Reads the whole table on every call and replaces both cached lists. Lists handed out earlier
     * keep their contents, but the getters return the new lists from now on.
     */
    public void fetchPendingEventsForSending() {

        String rawQueryString = "Select * from events";

        String[] rawQueryParams = new String[]{};

        Cursor resultSet = db.rawQuery(rawQueryString, rawQueryParams);

        if (resultSet != null) {
            // New lists are created only when the cursor is non-null; otherwise the previous lists
            // remain.
            pEvents = new ArrayList<JSONObject>();
            pStartEvents = new ArrayList<JSONObject>();

            for (resultSet.moveToFirst(); !resultSet.isAfterLast(); resultSet
                    .moveToNext()) {
                JSONObject event = new JSONObject();
                String[] columnNames = resultSet.getColumnNames();
                boolean isStartEvent = false;
                for (String columnName : columnNames) {
                    String value = resultSet.getString(resultSet
                            .getColumnIndex(columnName));
                    try {
                        // The data column is parsed back into an object, so it is sent as nested
                        // JSON rather than as a string, and a null data becomes an empty string.
                        // If the text cannot be parsed, the JSONException is printed and data is
                        // left out of that event.
                        if (columnName.equals("data")) {
                            if (value != null) {
                                JSONObject objectValue = new JSONObject(value);
                                event.put(columnName, objectValue);
                            } else
                                event.put(columnName, "");
                        } else
                            event.put(columnName, value);


                        // A row counts as a start event if any of its column values is exactly
                        // "start", not just one particular column.
                        if(value != null && value.equals("start")){
                            isStartEvent = true;
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(isStartEvent) {
                    pStartEvents.add(event);
                    BGUtils.BGLogDebug("pending start event", event.toString());
                }else {
                    pEvents.add(event);
                    BGUtils.BGLogDebug("pending  event", event.toString());
                }

            }
            if (resultSet != null && !resultSet.isClosed()) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Both lists are set only by fetchPendingEventsForSending, so the getters return null until
     * that method has run once.
     */
    ArrayList<JSONObject> pEvents;
    ArrayList<JSONObject> pStartEvents;

    public void deleteEventById(long insertId) {

        // The id is bound as a string argument to the "_id = ?" clause.
        db.delete("events", "_id = ?",
                new String[]{insertId + ""});

    }

    /**
     * Builds one JSON object from the matching row, with every column except _id and every value
     * as a string, data included. Returns an empty object when no row matches, and null only when
     * the cursor is null.
     */
    public JSONObject getEventFromId(long insertId) throws JSONException {

        String rawQueryString = "Select * from events"
                + " where _id = ?";
        String[] rawQueryParams = new String[]{"" + insertId};

        Cursor resultSet = db.rawQuery(rawQueryString, rawQueryParams);

        JSONObject returnObj = new JSONObject();

        if (resultSet != null) {
            for (resultSet.moveToFirst(); !resultSet.isAfterLast(); resultSet
                    .moveToNext()) {
                String[] columnNames = resultSet.getColumnNames();
                for (String columnName : columnNames) {
                    if (columnName.compareTo("_id") != 0) {
                        String value = resultSet.getString(resultSet
                                .getColumnIndex(columnName));
                        returnObj.put(columnName, value);
                    }
                }

            }
            if (resultSet != null && !resultSet.isClosed()) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return returnObj;
        } else {
            return null;
        }

    }

    public ArrayList<JSONObject> getAllPendingEvents() {
        return pEvents;
    }

    public ArrayList<JSONObject> getAllStartPendingEvents() {
        return pStartEvents;
    }

}
