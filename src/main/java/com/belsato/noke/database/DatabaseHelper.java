/*
 * Caches locks, shares, friends, history events, fobs and fob-lock links in a local SQLite
 * database through SQLiteOpenHelper, with one table for each. For most tables a private values
 * builder turns a model into ContentValues and a reader turns the cursor's current row back into a
 * model, and the public get, insert, update and delete methods go through that pair. Friends are
 * mapped inline in getFriends and replaceFriend instead. Many columns hold a field under a
 * different name, so a table's builder and reader must change together. Shares are read through a
 * join that adds display fields from the locks and friends tables.
 */
package com.belsato.noke.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsato.noke.lock.Fob;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.lock.Share;

import java.util.ArrayList;

/**
 * The local cache of the user's locks, shares, friends, history, fobs and fob-lock links.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "noke.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which here discards every cached row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_LOCKS = "locks";
    private static final String TABLE_SHARES = "shares";
    private static final String TABLE_FRIENDS = "friends";
    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_FOBS = "fobs";
    private static final String TABLE_FOB_LOCK_LINKS = "foblocklinks";

    /**
     * Some columns hold a field under another name: keyOwnerName holds mac, keyNote holds version,
     * keyExpiry holds quickClickCode, keyToken holds sharedLockKey, keyStatus holds pictureUrl and
     * endHour holds notification. Because id is the primary key, insertLock with an existing id
     * replaces that row.
     */
    private static final String CREATE_LOCKS = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCKS + " ("
            + "id INTEGER PRIMARY KEY, keyName TEXT, keyOwnerName TEXT, keyNote TEXT, keyExpiry TEXT, "
            + "lockKey TEXT, keyToken TEXT, autoUnlock INTEGER, keyStatus TEXT, endHour INTEGER, serial TEXT, "
            + "owned INTEGER, fobCodesRefreshState TEXT, fobCodesAvailable INTEGER, qcCodesRefreshState TEXT, "
            + "qcCodesAvailable INTEGER, battery INTEGER, psk TEXT, unlockCommand TEXT, shareType TEXT, "
            + "online INTEGER, allDay INTEGER, startDay TEXT, endDay TEXT, startTime TEXT, endTime TEXT, "
            + "repeatDays TEXT, lockState TEXT, accessCount INTEGER, lockRevision INTEGER)";

    /**
     * lockId matches locks.id and toUserId matches friends.version only by value, with no foreign
     * keys, so deleting a lock or friend leaves its shares in place.
     */
    private static final String CREATE_SHARES = "CREATE TABLE IF NOT EXISTS " + TABLE_SHARES + " ("
            + "shareId INTEGER PRIMARY KEY, lockId INTEGER, fromUserId INTEGER, toUserId INTEGER, role TEXT, "
            + "shareType TEXT, online INTEGER, allDay INTEGER, autoUnlock INTEGER, status INTEGER, "
            + "startTime TEXT, endTime TEXT, startDay TEXT, endDay TEXT, repeatDays TEXT, lockVersion TEXT)";

    /**
     * version holds the friend's userId and is the key; secret, name, address, token and code hold
     * nickname, firstName, lastName, email and pictureUrl.
     */
    private static final String CREATE_FRIENDS = "CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDS + " ("
            + "version INTEGER PRIMARY KEY, secret TEXT, name TEXT, address TEXT, token TEXT, code TEXT)";

    /**
     * logId is the key, so re-inserting an event with the same logId overwrites it instead of
     * duplicating it.
     */
    private static final String CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " ("
            + "logId INTEGER PRIMARY KEY, byUserId INTEGER, toUserId INTEGER, lockId INTEGER, battery INTEGER, "
            + "latitude REAL, longitude REAL, status INTEGER, historyType INTEGER, action TEXT, "
            + "byPictureUrl TEXT, byNickname TEXT, toNickname TEXT, lockName TEXT, lockPictureUrl TEXT, "
            + "dateTime TEXT)";

    // A fob registered from the app is stored before the server gives it an id, so version is not a key
    private static final String CREATE_FOBS = "CREATE TABLE IF NOT EXISTS " + TABLE_FOBS + " ("
            + "version INTEGER, name TEXT, address TEXT, token TEXT, code TEXT)";

    /**
     * fobId and lockId refer to fobs.version and locks.id by value only.
     */
    private static final String CREATE_FOB_LOCK_LINKS = "CREATE TABLE IF NOT EXISTS " + TABLE_FOB_LOCK_LINKS + " ("
            + "linkId INTEGER PRIMARY KEY, fobId INTEGER, lockFobCodePos INTEGER, lockId INTEGER, fobMac TEXT, "
            + "fobName TEXT, lockFobCode TEXT, lockMac TEXT, lockName TEXT, lockPictureUrl TEXT)";

    // Shares with their display fields: the lock's picture and name, the friend's picture and nickname
    private static final String SELECT_SHARES = "SELECT s.*, l.keyStatus AS headerImageUrl, f.code AS iconUrl, "
            + "l.keyName AS lockName, f.secret AS userName FROM " + TABLE_SHARES + " s "
            + "LEFT JOIN " + TABLE_LOCKS + " l ON l.id = s.lockId "
            + "LEFT JOIN " + TABLE_FRIENDS + " f ON f.version = s.toUserId";

    public DatabaseHelper(Context context) {
        // No file is opened here; the database is created or opened on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; IF NOT EXISTS makes each statement
        // harmless if the table is already there.
        db.execSQL(CREATE_LOCKS);
        db.execSQL(CREATE_SHARES);
        db.execSQL(CREATE_FRIENDS);
        db.execSQL(CREATE_HISTORY);
        db.execSQL(CREATE_FOBS);
        db.execSQL(CREATE_FOB_LOCK_LINKS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before onCreate rebuilds them, so after an upgrade all six tables
        // are empty until the data is fetched again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOBS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOB_LOCK_LINKS);
        onCreate(db);
    }

    // Table resets

    public void recreateHistoryTable() {
        recreateTable(TABLE_HISTORY, CREATE_HISTORY);
    }

    public void recreateLocksTable() {
        recreateTable(TABLE_LOCKS, CREATE_LOCKS);
    }

    public void recreateSharingTable() {
        recreateTable(TABLE_SHARES, CREATE_SHARES);
    }

    public void deleteFriends() {
        // A null where clause deletes every row but keeps the table itself.
        getWritableDatabase().delete(TABLE_FRIENDS, null, null);
    }

    public void deleteFobs() {
        getWritableDatabase().delete(TABLE_FOBS, null, null);
    }

    public void deleteFobLockLinks() {
        getWritableDatabase().delete(TABLE_FOB_LOCK_LINKS, null, null);
    }

    /**
     * Dropping and recreating empties the table and applies the current CREATE string, while the
     * delete methods above keep the table's existing schema.
     */
    private void recreateTable(String table, String create) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + table);
        db.execSQL(create);
    }

    // Locks

    public ArrayList<LockDetails> getLocks() {
        ArrayList<LockDetails> locks = new ArrayList<>();
        // No order is requested, so rows come back in whatever order SQLite returns; an empty
        // table gives an empty list, not null.
        Cursor c = getReadableDatabase().query(TABLE_LOCKS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                locks.add(readLock(c));
            }
        } finally {
            // Closing in finally releases the cursor even when readLock throws on a missing
            // column.
            c.close();
        }
        return locks;
    }

    public LockDetails getLock(int id) {
        Cursor c = getReadableDatabase().query(TABLE_LOCKS, null, "id = ?", args(id), null, null, null);
        try {
            // Returns null when no row has this id.
            return c.moveToFirst() ? readLock(c) : null;
        } finally {
            c.close();
        }
    }

    public void insertLock(LockDetails lock) {
        // CONFLICT_REPLACE deletes any row with the same id and inserts this one, so the call
        // works as an upsert that overwrites every column.
        getWritableDatabase().insertWithOnConflict(TABLE_LOCKS, null, lockValues(lock), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateLock(LockDetails lock) {
        // Writes every column; if no row has this id, nothing changes and no row is added.
        getWritableDatabase().update(TABLE_LOCKS, lockValues(lock), "id = ?", args(lock.id));
    }

    public void deleteLockRow(LockDetails lock) {
        // Removes only the lock row; its shares and fob links stay until deleteSharesForLock and
        // deleteFobLockLinksForLock are called.
        deleteLockById(lock.id);
    }

    public void deleteSharesForLock(LockDetails lock) {
        getWritableDatabase().delete(TABLE_SHARES, "lockId = ?", args(lock.id));
    }

    // Drops what is left of a deleted lock: its links to fobs
    public void deleteFobLockLinksForLock(LockDetails lock) {
        getWritableDatabase().delete(TABLE_FOB_LOCK_LINKS, "lockId = ?", args(lock.id));
    }

    public void deleteLockById(int id) {
        getWritableDatabase().delete(TABLE_LOCKS, "id = ?", args(id));
    }

    // Friends

    public ArrayList<KeyRecord> getFriends() {
        ArrayList<KeyRecord> friends = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_FRIENDS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // role has no column, so every friend read back has role null.
                KeyRecord friend = new KeyRecord();
                friend.userId = getInt(c, "version");
                friend.nickname = getString(c, "secret");
                friend.firstName = getString(c, "name");
                friend.lastName = getString(c, "address");
                friend.email = getString(c, "token");
                friend.pictureUrl = getString(c, "code");
                friends.add(friend);
            }
        } finally {
            c.close();
        }
        return friends;
    }

    public void replaceFriend(KeyRecord friend) {
        ContentValues values = new ContentValues();
        values.put("version", friend.userId);
        values.put("secret", friend.nickname);
        values.put("name", friend.firstName);
        values.put("address", friend.lastName);
        values.put("token", friend.email);
        values.put("code", friend.pictureUrl);
        // Upsert keyed on userId: a second call with the same userId replaces the first row.
        getWritableDatabase().insertWithOnConflict(TABLE_FRIENDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFriend(KeyRecord friend) {
        getWritableDatabase().delete(TABLE_FRIENDS, "version = ?", args(friend.userId));
    }

    // Shares

    public ArrayList<Share> getShares() {
        ArrayList<Share> shares = new ArrayList<>();
        // The LEFT JOINs keep shares whose lock or friend is missing, with those display fields
        // null; both joined columns are primary keys, so each share yields exactly one row.
        Cursor c = getReadableDatabase().rawQuery(SELECT_SHARES, null);
        try {
            while (c.moveToNext()) {
                shares.add(readShare(c));
            }
        } finally {
            c.close();
        }
        return shares;
    }

    public Share getShare(int shareId) {
        // The WHERE is appended after the joins, and the s alias names the shares column inside
        // the joined query.
        Cursor c = getReadableDatabase().rawQuery(SELECT_SHARES + " WHERE s.shareId = ?", args(shareId));
        try {
            return c.moveToFirst() ? readShare(c) : null;
        } finally {
            c.close();
        }
    }

    public void insertShare(Share share) {
        // Upsert keyed on shareId, like insertLock.
        getWritableDatabase().insertWithOnConflict(TABLE_SHARES, null, shareValues(share), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateShare(Share share) {
        getWritableDatabase().update(TABLE_SHARES, shareValues(share), "shareId = ?", args(share.shareId));
    }

    public void deleteShare(Share share) {
        getWritableDatabase().delete(TABLE_SHARES, "shareId = ?", args(share.shareId));
    }

    public void deleteSharingByUser(int userId) {
        // Matches toUserId only, so shares this user made for others (fromUserId) are kept.
        getWritableDatabase().delete(TABLE_SHARES, "toUserId = ?", args(userId));
    }

    // History

    public ArrayList<HistoryEntry> getHistory() {
        ArrayList<HistoryEntry> history = new ArrayList<>();
        // Sorted by logId ascending, so the lowest id comes first.
        Cursor c = getReadableDatabase().query(TABLE_HISTORY, null, null, null, null, null, "logId");
        try {
            while (c.moveToNext()) {
                history.add(readHistory(c));
            }
        } finally {
            c.close();
        }
        return history;
    }

    public HistoryEntry getHistoryEntry(int logId) {
        Cursor c = getReadableDatabase().query(TABLE_HISTORY, null, "logId = ?", args(logId), null, null, null);
        try {
            return c.moveToFirst() ? readHistory(c) : null;
        } finally {
            c.close();
        }
    }

    public void insertHistory(HistoryEntry entry) {
        getWritableDatabase().insertWithOnConflict(TABLE_HISTORY, null, historyValues(entry), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateHistory(HistoryEntry entry) {
        getWritableDatabase().update(TABLE_HISTORY, historyValues(entry), "logId = ?", args(entry.logId));
    }

    public int getMaxLogId() {
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(logId) FROM " + TABLE_HISTORY, null);
        try {
            // MAX over an empty table still returns one row, holding NULL, which gives 0 here;
            // with logIds 3, 7 and 12 the result is 12.
            return (c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // Fobs

    public ArrayList<LockRecord> getFobs() {
        ArrayList<LockRecord> fobs = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_FOBS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                fobs.add(readFob(c));
            }
        } finally {
            c.close();
        }
        return fobs;
    }

    public LockRecord getFob(int fobId) {
        // version holds fobId and is not unique, so if several rows match, the first one the
        // cursor returns is used.
        Cursor c = getReadableDatabase().query(TABLE_FOBS, null, "version = ?", args(fobId), null, null, null);
        try {
            return c.moveToFirst() ? readFob(c) : null;
        } finally {
            c.close();
        }
    }

    public void insertFob(LockRecord fob) {
        // A plain insert, since the table has no key to conflict on: inserting the same fobId
        // twice leaves two rows, and updateFob and deleteFob then act on both.
        getWritableDatabase().insert(TABLE_FOBS, null, fobValues(fob));
    }

    public void updateFob(LockRecord fob) {
        getWritableDatabase().update(TABLE_FOBS, fobValues(fob), "version = ?", args(fob.fobId));
    }

    public void deleteFob(int fobId) {
        getWritableDatabase().delete(TABLE_FOBS, "version = ?", args(fobId));
    }

    // Fob-lock links

    public ArrayList<Fob> getFobLockLinks() {
        ArrayList<Fob> links = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_FOB_LOCK_LINKS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                links.add(readLink(c));
            }
        } finally {
            c.close();
        }
        return links;
    }

    public Fob getFobLockLink(int linkId) {
        // Returns null when no link has this linkId.
        Cursor c = getReadableDatabase().query(TABLE_FOB_LOCK_LINKS, null, "linkId = ?", args(linkId), null, null, null);
        try {
            return c.moveToFirst() ? readLink(c) : null;
        } finally {
            c.close();
        }
    }

    public void insertFobLockLink(Fob link) {
        // Upsert keyed on linkId.
        getWritableDatabase().insertWithOnConflict(TABLE_FOB_LOCK_LINKS, null, linkValues(link), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateFobLockLink(Fob link) {
        // Changes nothing if no row has this linkId.
        getWritableDatabase().update(TABLE_FOB_LOCK_LINKS, linkValues(link), "linkId = ?", args(link.linkId));
    }

    // Rows to models and back

    private static ContentValues lockValues(LockDetails lock) {
        ContentValues values = new ContentValues();
        values.put("id", lock.id);
        values.put("keyName", lock.keyName);
        values.put("keyOwnerName", lock.mac);
        values.put("keyNote", lock.version);
        values.put("keyExpiry", lock.quickClickCode);
        values.put("lockKey", lock.lockKey);
        values.put("keyToken", lock.sharedLockKey);
        // autoUnlock and notification are Integer and may be null, which is stored as SQL NULL;
        // readLock reads them back with getInteger so the null survives.
        values.put("autoUnlock", lock.autoUnlock);
        values.put("keyStatus", lock.pictureUrl);
        values.put("endHour", lock.notification);
        values.put("serial", lock.serial);
        values.put("owned", lock.owned);
        values.put("fobCodesRefreshState", lock.fobCodesRefreshState);
        values.put("fobCodesAvailable", lock.fobCodesAvailable);
        values.put("qcCodesRefreshState", lock.qcCodesRefreshState);
        values.put("qcCodesAvailable", lock.qcCodesAvailable);
        values.put("battery", lock.battery);
        values.put("psk", lock.psk);
        values.put("unlockCommand", lock.unlockCommand);
        values.put("shareType", lock.shareType);
        values.put("online", lock.online);
        values.put("allDay", lock.allDay);
        values.put("startDay", lock.startDay);
        values.put("endDay", lock.endDay);
        values.put("startTime", lock.startTime);
        values.put("endTime", lock.endTime);
        values.put("repeatDays", lock.repeatDays);
        // lockState is an Object; String.valueOf turns, for example, an Integer 2 into "2", and
        // readLock returns it as the String "2". The null check keeps a missing state as SQL NULL
        // rather than the text "null".
        values.put("lockState", lock.lockState == null ? null : String.valueOf(lock.lockState));
        values.put("accessCount", lock.accessCount);
        values.put("lockRevision", lock.lockRevision);
        return values;
    }

    private static LockDetails readLock(Cursor c) {
        // isFound and isConnected have no columns, so a lock read from here starts with both
        // false.
        LockDetails lock = new LockDetails();
        lock.id = getInt(c, "id");
        lock.keyName = getString(c, "keyName");
        lock.mac = getString(c, "keyOwnerName");
        lock.version = getString(c, "keyNote");
        lock.quickClickCode = getString(c, "keyExpiry");
        lock.lockKey = getString(c, "lockKey");
        lock.sharedLockKey = getString(c, "keyToken");
        lock.autoUnlock = getInteger(c, "autoUnlock");
        lock.pictureUrl = getString(c, "keyStatus");
        lock.notification = getInteger(c, "endHour");
        lock.serial = getString(c, "serial");
        lock.owned = getInt(c, "owned");
        lock.fobCodesRefreshState = getString(c, "fobCodesRefreshState");
        lock.fobCodesAvailable = getInt(c, "fobCodesAvailable");
        lock.qcCodesRefreshState = getString(c, "qcCodesRefreshState");
        lock.qcCodesAvailable = getInt(c, "qcCodesAvailable");
        lock.battery = getInt(c, "battery");
        lock.psk = getString(c, "psk");
        lock.unlockCommand = getString(c, "unlockCommand");
        lock.shareType = getString(c, "shareType");
        lock.online = getInt(c, "online");
        lock.allDay = getInt(c, "allDay");
        lock.startDay = getString(c, "startDay");
        lock.endDay = getString(c, "endDay");
        lock.startTime = getString(c, "startTime");
        lock.endTime = getString(c, "endTime");
        lock.repeatDays = getString(c, "repeatDays");
        lock.lockState = getString(c, "lockState");
        lock.accessCount = getInt(c, "accessCount");
        lock.lockRevision = getInt(c, "lockRevision");
        return lock;
    }

    /**
     * Only the sixteen stored columns are written; the four display fields are omitted because
     * they come from the join in SELECT_SHARES.
     */
    private static ContentValues shareValues(Share share) {
        ContentValues values = new ContentValues();
        values.put("shareId", share.shareId);
        values.put("lockId", share.lockId);
        values.put("fromUserId", share.fromUserId);
        values.put("toUserId", share.toUserId);
        values.put("role", share.role);
        values.put("shareType", share.shareType);
        values.put("online", share.online);
        values.put("allDay", share.allDay);
        values.put("autoUnlock", share.autoUnlock);
        values.put("status", share.status);
        values.put("startTime", share.startTime);
        values.put("endTime", share.endTime);
        values.put("startDay", share.startDay);
        values.put("endDay", share.endDay);
        values.put("repeatDays", share.repeatDays);
        values.put("lockVersion", share.lockVersion);
        return values;
    }

    private static Share readShare(Cursor c) {
        Share share = new Share();
        share.shareId = getInt(c, "shareId");
        share.lockId = getInt(c, "lockId");
        share.fromUserId = getInt(c, "fromUserId");
        share.toUserId = getInt(c, "toUserId");
        share.role = getString(c, "role");
        share.shareType = getString(c, "shareType");
        // online and allDay are nullable Integers, so a NULL column stays null instead of becoming
        // a number.
        share.online = getInteger(c, "online");
        share.allDay = getInteger(c, "allDay");
        share.autoUnlock = getInt(c, "autoUnlock");
        share.status = getInt(c, "status");
        share.startTime = getString(c, "startTime");
        share.endTime = getString(c, "endTime");
        share.startDay = getString(c, "startDay");
        share.endDay = getString(c, "endDay");
        share.repeatDays = getString(c, "repeatDays");
        share.lockVersion = getString(c, "lockVersion");
        // These four columns exist only in the SELECT_SHARES join, so a cursor from a plain query
        // on the shares table would make getColumnIndexOrThrow throw here.
        share.headerImageUrl = getString(c, "headerImageUrl");
        share.iconUrl = getString(c, "iconUrl");
        share.lockName = getString(c, "lockName");
        share.userName = getString(c, "userName");
        return share;
    }

    private static ContentValues historyValues(HistoryEntry entry) {
        ContentValues values = new ContentValues();
        values.put("logId", entry.logId);
        values.put("byUserId", entry.byUserId);
        values.put("toUserId", entry.toUserId);
        values.put("lockId", entry.lockId);
        values.put("battery", entry.battery);
        values.put("latitude", entry.latitude);
        values.put("longitude", entry.longitude);
        values.put("status", entry.status);
        values.put("historyType", entry.historyType);
        values.put("action", entry.action);
        values.put("byPictureUrl", entry.byPictureUrl);
        values.put("byNickname", entry.byNickname);
        values.put("toNickname", entry.toNickname);
        values.put("lockName", entry.lockName);
        values.put("lockPictureUrl", entry.lockPictureUrl);
        values.put("dateTime", entry.dateTime);
        return values;
    }

    private static HistoryEntry readHistory(Cursor c) {
        HistoryEntry entry = new HistoryEntry();
        entry.logId = getInt(c, "logId");
        entry.byUserId = getInt(c, "byUserId");
        entry.toUserId = getInt(c, "toUserId");
        entry.lockId = getInt(c, "lockId");
        entry.battery = getInt(c, "battery");
        // Coordinates are read as doubles straight from the REAL columns, with no null check.
        entry.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        entry.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        entry.status = getInt(c, "status");
        entry.historyType = getInt(c, "historyType");
        entry.action = getString(c, "action");
        entry.byPictureUrl = getString(c, "byPictureUrl");
        entry.byNickname = getString(c, "byNickname");
        entry.toNickname = getString(c, "toNickname");
        entry.lockName = getString(c, "lockName");
        entry.lockPictureUrl = getString(c, "lockPictureUrl");
        entry.dateTime = getString(c, "dateTime");
        return entry;
    }

    private static ContentValues fobValues(LockRecord fob) {
        ContentValues values = new ContentValues();
        // The fobs table stores fobId in version, mac in address, serial in token and version in
        // code.
        values.put("version", fob.fobId);
        values.put("name", fob.name);
        values.put("address", fob.mac);
        values.put("token", fob.serial);
        values.put("code", fob.version);
        return values;
    }

    private static LockRecord readFob(Cursor c) {
        LockRecord fob = new LockRecord();
        // Reverses fobValues: version becomes fobId, address becomes mac, token becomes serial and
        // code becomes version.
        fob.fobId = getInt(c, "version");
        fob.name = getString(c, "name");
        fob.mac = getString(c, "address");
        fob.serial = getString(c, "token");
        fob.version = getString(c, "code");
        return fob;
    }

    private static ContentValues linkValues(Fob link) {
        ContentValues values = new ContentValues();
        values.put("linkId", link.linkId);
        values.put("fobId", link.fobId);
        values.put("lockFobCodePos", link.lockFobCodePos);
        values.put("lockId", link.lockId);
        values.put("fobMac", link.fobMac);
        values.put("fobName", link.fobName);
        values.put("lockFobCode", link.lockFobCode);
        values.put("lockMac", link.lockMac);
        values.put("lockName", link.lockName);
        values.put("lockPictureUrl", link.lockPictureUrl);
        return values;
    }

    private static Fob readLink(Cursor c) {
        Fob link = new Fob();
        link.linkId = getInt(c, "linkId");
        link.fobId = getInt(c, "fobId");
        link.lockFobCodePos = getInt(c, "lockFobCodePos");
        link.lockId = getInt(c, "lockId");
        link.fobMac = getString(c, "fobMac");
        link.fobName = getString(c, "fobName");
        link.lockFobCode = getString(c, "lockFobCode");
        link.lockMac = getString(c, "lockMac");
        link.lockName = getString(c, "lockName");
        link.lockPictureUrl = getString(c, "lockPictureUrl");
        return link;
    }

    private static String[] args(int value) {
        // The id is bound as text; the INTEGER affinity of the compared column makes "5" match the
        // stored 5.
        return new String[]{String.valueOf(value)};
    }

    private static int getInt(Cursor c, String column) {
        // There is no null check, so nullable columns go through getInteger.
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Returns null for a NULL column, otherwise the boxed int.
        return c.isNull(index) ? null : Integer.valueOf(c.getInt(index));
    }

    private static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
