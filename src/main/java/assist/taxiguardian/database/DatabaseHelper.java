/*
 * Stores messages, locations and trips in a local SQLite database and maps rows to and from
 * MessageModel, LocationModel and TripModel. Every public method opens the database with
 * getWritableDatabase, runs one statement or query, and closes it before returning, so no
 * connection is held between calls. Single-row getters return a fresh model whose fields stay at
 * their defaults unless exactly one row matches. Apart from emptyLocations, location reads and
 * deletes are filtered by userID, and time filters compare locationDateTime against a caller-given
 * long.
 */
package assist.taxiguardian.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database file name and table names are shared by the table creation in onCreate, the
     * DROP statements in onUpgrade and every query below.
     */
    public static String DATABASENAME = "taxiguardiansqlite";
    public static String MESSAGESTABLE = "messages";
    public static String LOCATIONSTABLE = "locations";
    public static String TRIPSTABLE = "trips";

    private ArrayList<MessageModel> messageList = new ArrayList<>();
    /**
     * getLocations clears and refills this one list, so it returns the same instance on every
     * call, and a later call overwrites what an earlier caller holds.
     */
    private ArrayList<LocationModel> locationList = new ArrayList<>();
    private ArrayList<TripModel> tripList = new ArrayList<>();

    Context c;

    public DatabaseHelper(Context context) {
        // Schema version 7. Raising it makes SQLiteOpenHelper call onUpgrade on the next open,
        // which discards all stored rows.
        super(context, DATABASENAME, null, 7);
        c = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // messageID is unique with ON CONFLICT REPLACE. Inserting a message whose messageID
        // already exists deletes the old row and stores the new one instead of failing.
        String CREATETABLE_MESSAGES = "CREATE TABLE if not exists "
                + MESSAGESTABLE
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT,messageID INTEGER,body TEXT,userIDSender INTEGER,ownerUserID INTEGER,UNIQUE(messageID) ON CONFLICT REPLACE)";
        db.execSQL(CREATETABLE_MESSAGES);

        // locationID is INTEGER PRIMARY KEY, an alias of SQLite's rowid, so addLocation, which
        // never sets it, gets a new id assigned automatically.
        String CREATETABLE_LOCATIONS = "CREATE TABLE if not exists "
                + LOCATIONSTABLE
                + "(locationID INTEGER PRIMARY KEY,locationDateTime INTEGER,locationLatitude FLOAT,locationLongitude FLOAT,locationSpeed FLOAT,isGPSActive INTEGER,userID INTEGER)";
        db.execSQL(CREATETABLE_LOCATIONS);

        // The trips id column is likewise a rowid alias filled by SQLite. tripID carries no
        // uniqueness constraint, so nothing at the table level stops the same tripID from being
        // stored twice.
        String CREATETABLE_TRIPS = "CREATE TABLE if not exists "
                + TRIPSTABLE
                + "(id INTEGER PRIMARY KEY,tripID INTEGER,tripFromAddress TEXT,tripToAddress TEXT,tripFromlat FLOAT,tripFromlng FLOAT,tripTolat FLOAT,tripTolng FLOAT,tripStateID INTEGER,automaticMode INTEGER,receivedTripDateTime INTEGER,reference TEXT,observations TEXT,userID INTEGER)";
        db.execSQL(CREATETABLE_TRIPS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration happens here: all three tables are dropped and rebuilt empty, whatever
        // oldVersion and newVersion are.
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGESTABLE);
        db.execSQL("DROP TABLE IF EXISTS " + LOCATIONSTABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TRIPSTABLE);
        onCreate(db);
    }

    /**** INSERT ****/

    public void addMessage(MessageModel messageitem) {

        // insert reports a failure by returning -1 rather than throwing, and that result is not
        // checked here. A repeated messageID replaces the stored row, as set up in onCreate.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("messageID", messageitem.getMessageID());
        contentValues.put("body", messageitem.getBody());
        contentValues.put("ownerUserID", messageitem.getOwnerUserID());
        contentValues.put("userIDSender", messageitem.getUserIDSender());
        database.insert(MESSAGESTABLE, null, contentValues);
        database.close();

    }

    public void addTrip(TripModel tripItem) {

        // Each call adds a new row, whatever its tripID. Adding the same trip twice leaves two
        // rows, and getTripByID then returns a default model because it fills fields only when
        // exactly one row matches.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("tripID", tripItem.getTripID());
        contentValues.put("tripFromAddress", tripItem.getTripFromAddress());
        contentValues.put("tripToAddress", tripItem.getTripToAddress());
        contentValues.put("tripFromlat", tripItem.getTripFromlat());
        contentValues.put("tripFromlng", tripItem.getTripFromlng());
        contentValues.put("tripTolat", tripItem.getTripTolat());
        contentValues.put("tripTolng", tripItem.getTripTolng());
        contentValues.put("tripStateID", tripItem.getTripStateID());
        contentValues.put("reference", tripItem.getReference());
        contentValues.put("receivedTripDateTime", tripItem.getReceivedTripDateTime());
        contentValues.put("userID", tripItem.getUserID());
        contentValues.put("automaticMode", tripItem.getAutomaticMode());
        contentValues.put("observations", tripItem.getObservations());
        database.insert(TRIPSTABLE, null, contentValues);
        database.close();
    }

    public void addLocation(LocationModel locationitem) {

        // No locationID is put, so SQLite assigns the next rowid. The model's int isGPSActive is
        // stored as it is.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("locationDateTime", locationitem.getLocationDateTime());
        contentValues.put("locationLatitude", locationitem.getLocationLatitude());
        contentValues.put("locationLongitude", locationitem.getLocationLongitude());
        contentValues.put("locationSpeed", locationitem.getLocationSpeed());
        contentValues.put("isGPSActive", locationitem.isGPSActive());
        contentValues.put("userID", locationitem.getUserID());
        database.insert(LOCATIONSTABLE, null, contentValues);
        database.close();
    }

    /**** EMPTY ****/

    public void emptyMessages() {

        SQLiteDatabase database = this.getWritableDatabase();
        // Deletes every row but keeps the table. Because messages uses AUTOINCREMENT, local id
        // values are not reused after this.
        database.execSQL("delete from " + MESSAGESTABLE);
        database.close();
    }

    public void emptyLocations() {

        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("delete from " + LOCATIONSTABLE);
        database.close();
    }

    public void emptyTrips() {

        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("delete from " + TRIPSTABLE);
        database.close();
    }

    /**** REMOVE ****/

    public void removeMessage(int messageID) {

        // Matches on messageID, not on the local id column; an unmatched messageID deletes
        // nothing.
        String id = Integer.toString(messageID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(MESSAGESTABLE, "messageID=?", whereArgs);
        database.close();
    }

    public void removeLocation(int userID) {

        // Deletes every stored location of this user, whatever its time.
        String id = Integer.toString(userID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(LOCATIONSTABLE, "userID=?", whereArgs);
        database.close();
    }

    public void removeTrip(int tripID) {

        String id = Integer.toString(tripID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(TRIPSTABLE, "tripID=?", whereArgs);
        database.close();
    }

    public void removeOldLocations(long period, int userID) {

        // Deletes this user's rows strictly older than period, so a row equal to period is kept.
        // For example, period 1000 keeps a row at 1000 and drops one at 999. The arguments follow
        // the placeholders: time first, then user.
        String id = Long.toString(period);
        String userid = Integer.toString(userID);
        String[] whereArgs = new String[]{id, userid};
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(LOCATIONSTABLE, "locationDateTime < ? AND userID=?", whereArgs);
        database.close();
    }

    /**** GET ****/

    public MessageModel getMessageByID(int messageID) {

        // With no matching messageID, the returned model keeps its defaults, so callers must check
        // its fields rather than expect null. Only messageID and body are filled here, unlike
        // getNextMessageByUser.
        MessageModel message = new MessageModel();
        String id = Integer.toString(messageID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor item = database.rawQuery("select * from " + MESSAGESTABLE + " WHERE messageID=?", whereArgs);

        if (item.getCount() == 1) {

            item.moveToFirst();
            message.setMessageID(item.getInt(item.getColumnIndex("messageID")));
            message.setBody(item.getString(item.getColumnIndex("body")));
        }
        item.close();
        database.close();

        return message;
    }

    public LocationModel getLocationByUser(int userID) {

        LocationModel location = new LocationModel();
        String id = Integer.toString(userID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        // The model is filled only when the user has exactly one stored location. With none or
        // several rows, every field stays at its default.
        Cursor item = database.rawQuery("select * from " + LOCATIONSTABLE + " WHERE userID=?", whereArgs);

        if (item.getCount() == 1) {

            item.moveToFirst();
            location.setLocationDateTime(item.getLong(item.getColumnIndex("locationDateTime")));
            location.setLocationLatitude(item.getDouble(item.getColumnIndex("locationLatitude")));
            location.setLocationLongitude(item.getDouble(item.getColumnIndex("locationLongitude")));
            location.setLocationSpeed(item.getDouble(item.getColumnIndex("locationSpeed")));
            location.setGPSActive(item.getInt(item.getColumnIndex("isGPSActive")));
            location.setUserID(item.getInt(item.getColumnIndex("userID")));
        }
        item.close();
        database.close();

        return location;
    }

    public MessageModel getNextMessageByUser(int ownerUserID) {

        MessageModel message = new MessageModel();
        String id = Integer.toString(ownerUserID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        // Returns the owner's message with the lowest messageID. Calling removeMessage between
        // calls therefore walks the owner's messages in ascending order.
        Cursor item = database.rawQuery("select * from " + MESSAGESTABLE + " WHERE ownerUserID=? ORDER BY messageID LIMIT 1", whereArgs);

        if (item.getCount() == 1) {

            item.moveToFirst();
            message.setMessageID(item.getInt(item.getColumnIndex("messageID")));
            message.setBody(item.getString(item.getColumnIndex("body")));
            message.setOwnerUserID(item.getInt(item.getColumnIndex("ownerUserID")));
            message.setUserIDSender(item.getInt(item.getColumnIndex("userIDSender")));
        }
        item.close();
        database.close();

        return message;
    }

    //Trips
    public TripModel getTripByID(int tripID) {

        TripModel trip = new TripModel();
        String id = Integer.toString(tripID);
        String[] whereArgs = new String[]{id};
        SQLiteDatabase database = this.getWritableDatabase();
        // All trip columns are filled only when exactly one row has this tripID.
        Cursor item = database.rawQuery("select * from " + TRIPSTABLE + " WHERE tripID=?", whereArgs);

        if (item.getCount() == 1) {

            item.moveToFirst();
            trip.setTripID(item.getInt(item.getColumnIndex("tripID")));
            trip.setTripFromAddress(item.getString(item.getColumnIndex("tripFromAddress")));
            trip.setTripToAddress(item.getString(item.getColumnIndex("tripToAddress")));
            trip.setTripFromlat(item.getFloat(item.getColumnIndex("tripFromlat")));
            trip.setTripFromlng(item.getFloat(item.getColumnIndex("tripFromlng")));
            trip.setTripTolat(item.getFloat(item.getColumnIndex("tripTolat")));
            trip.setTripTolng(item.getFloat(item.getColumnIndex("tripTolng")));
            trip.setTripStateID(item.getInt(item.getColumnIndex("tripStateID")));
            trip.setReceivedTripDateTime(item.getLong(item.getColumnIndex("receivedTripDateTime")));
            trip.setReference(item.getString(item.getColumnIndex("reference")));
            trip.setUserID(item.getInt(item.getColumnIndex("userID")));
            trip.setAutomaticMode(item.getInt(item.getColumnIndex("automaticMode")));
            trip.setObservations(item.getString(item.getColumnIndex("observations")));
        }
        item.close();
        database.close();

        return trip;
    }

    public TripModel getNextTrip() {
        TripModel trip = new TripModel();
        String[] whereArgs = new String[]{};
        SQLiteDatabase database = this.getWritableDatabase();
        // Takes the trip with the lowest tripID across all users, since no userID filter is
        // applied. An empty table gives a default TripModel.
        Cursor item = database.rawQuery("select * from " + TRIPSTABLE + " ORDER BY tripID LIMIT 1", whereArgs);
        if (item.getCount() == 1) {
            item.moveToFirst();
            trip.setTripID(item.getInt(item.getColumnIndex("tripID")));
            trip.setTripFromAddress(item.getString(item.getColumnIndex("tripFromAddress")));
            trip.setTripToAddress(item.getString(item.getColumnIndex("tripToAddress")));
            trip.setTripFromlat(item.getFloat(item.getColumnIndex("tripFromlat")));
            trip.setTripFromlng(item.getFloat(item.getColumnIndex("tripFromlng")));
            trip.setTripTolat(item.getFloat(item.getColumnIndex("tripTolat")));
            trip.setTripTolng(item.getFloat(item.getColumnIndex("tripTolng")));
            trip.setTripStateID(item.getInt(item.getColumnIndex("tripStateID")));
            trip.setReceivedTripDateTime(item.getLong(item.getColumnIndex("receivedTripDateTime")));
            trip.setReference(item.getString(item.getColumnIndex("reference")));
            trip.setUserID(item.getInt(item.getColumnIndex("userID")));
            trip.setAutomaticMode(item.getInt(item.getColumnIndex("automaticMode")));
            trip.setObservations(item.getString(item.getColumnIndex("observations")));
        }
        item.close();
        database.close();
        return trip;
    }

    /**** Filtered lists ****/

    public ArrayList<LocationModel> getLocations(long period, int userID) {

        // The shared list is cleared before querying, so an empty result gives an empty list,
        // never null.
        locationList.clear();
        String cmd = "locationDateTime > ?";
        String id = Long.toString(period);
        String userid = Integer.toString(userID);
        // The argument order follows the placeholders: userID first, then the time bound, which is
        // an exclusive lower limit.
        String[] whereArgs = new String[]{userid, id};
        SQLiteDatabase database = this.getWritableDatabase();
        // Results come newest first. For period 1000, rows at 1500, 1200 and 1000 yield only 1500
        // then 1200, because the bound is exclusive.
        Cursor item = database.rawQuery("select * from " + LOCATIONSTABLE + " WHERE userID=? AND " + cmd + " ORDER BY locationDateTime DESC", whereArgs);

        // Both the count check and moveToFirst guard the do-while, which would otherwise read from
        // a cursor with no row.
        if (item.getCount() != 0) {
            if (item.moveToFirst()) {
                do {
                    LocationModel location = new LocationModel();
                    location.setLocationDateTime(item.getLong(item.getColumnIndex("locationDateTime")));
                    location.setLocationLatitude(item.getDouble(item.getColumnIndex("locationLatitude")));
                    location.setLocationLongitude(item.getDouble(item.getColumnIndex("locationLongitude")));
                    location.setLocationSpeed(item.getDouble(item.getColumnIndex("locationSpeed")));
                    location.setGPSActive(item.getInt(item.getColumnIndex("isGPSActive")));
                    location.setUserID(item.getInt(item.getColumnIndex("userID")));
                    locationList.add(location);
                }
                while (item.moveToNext());
            }
        }
        item.close();
        database.close();

        return locationList;
    }

    public LocationModel getLastLocations(long period, int userID) {

        LocationModel lastlocation = new LocationModel();
        String cmd = "locationDateTime > ?";
        String id = Long.toString(period);
        String userid = Integer.toString(userID);
        String[] whereArgs = new String[]{userid, id};
        SQLiteDatabase database = this.getWritableDatabase();
        // Uses the same filter as getLocations but with LIMIT 1. It returns only the newest
        // location after period, or a default model when none is newer.
        Cursor item = database.rawQuery("select * from " + LOCATIONSTABLE + " WHERE userID=? AND " + cmd + " ORDER BY locationDateTime DESC LIMIT 1", whereArgs);

        if (item.getCount() == 1) {

            item.moveToFirst();
            lastlocation.setLocationDateTime(item.getLong(item.getColumnIndex("locationDateTime")));
            lastlocation.setLocationLatitude(item.getDouble(item.getColumnIndex("locationLatitude")));
            lastlocation.setLocationLongitude(item.getDouble(item.getColumnIndex("locationLongitude")));
            lastlocation.setLocationSpeed(item.getDouble(item.getColumnIndex("locationSpeed")));
            lastlocation.setGPSActive(item.getInt(item.getColumnIndex("isGPSActive")));
            lastlocation.setUserID(item.getInt(item.getColumnIndex("userID")));

        }
        item.close();
        database.close();

        return lastlocation;
    }
}
