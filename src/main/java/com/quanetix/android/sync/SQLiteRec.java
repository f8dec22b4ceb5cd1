package com.quanetix.android.sync;

/**
 * One database record: a line of the sync server's list (dbname|type|id|nameKey|version|size), or
 * a database on the device. The nameKey is the category code; the size is not kept.
 */
public class SQLiteRec {

    private final String dbName;
    private final String type;
    private final String id;
    private final String nameKey;
    private final String version;

    /**
     * size is dropped.
     */
    public SQLiteRec( String dbname, String type, String id, String nameKey, String version, int size ) {
        this.dbName = dbname;
        this.type = type;
        this.id = id;
        this.nameKey = nameKey;
        this.version = version;
    }

    public String getDBName() {
        return dbName;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    /**
     * Returns the nameKey, which is the category code.
     */
    public String getExtra() {
        return nameKey;
    }

    public String getVersion() {
        return version;
    }

    public boolean isTheSameVersion( SQLiteRec other ) {
        // A null version never matches, not even another null. other must not be null.
        return version != null && version.equals( other.getVersion() );
    }
}
