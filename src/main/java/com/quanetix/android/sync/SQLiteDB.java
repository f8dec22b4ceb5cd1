package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class SQLiteDB {

    public static final String CONTROL_DB_NAME = "versions.db";
    public static final String TAG = "UB_Sync";

    private Hashtable<String, SQLiteRec> liteRecs = new Hashtable<String, SQLiteRec>();
    private Hashtable<String, Boolean> brandNewOrNotMap = new Hashtable<String, Boolean>();

    private Context context; // for handling new or updated icon badges

    private UpdateStatus updateStatus;

    private String baseUrl;
    private String customerKey;
    private String dataDir;

    private String creatorId;

    public SQLiteDB( String url, String dataDirPath, String key, String cId, Context ctx, UpdateStatus status ) {
        baseUrl = url;
        dataDir = dataDirPath;
        customerKey = key;
        creatorId = cId;
        context = ctx;
        updateStatus = status;
    }

    public void syncSQLiteDBs() {

	    CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);

        // This maps each category id to its download status. Later steps only handle ids found in
        // this map.
        HashMap<Integer, Integer> catstatus = catDB.getCatDownloadStatuses(new HashMap<Integer, Boolean>());

        boolean success = getInfoFromWeb(catstatus);

        // Each step runs only when the one before it worked, so a failed list fetch downloads
        // nothing.
        if ( success ) {

            success = readSQLiteFromDevice( catstatus );

            if ( success ) {

                loadSQLiteOntoDevice();
            }
        }
    }

    /*
        gets the db list off the web as a String
        puts the records of known categories into a dictionary of SQLiteRecs
        returns true if the server answered OK, otherwise false
     */
    private boolean getInfoFromWeb( HashMap<Integer, Integer> catstatus ) {

        boolean success = true;

        String url = getSQLiteUrl( baseUrl, customerKey );

        Log.i(TAG, "db url: " + redactKey(url));

        String data = PalmHelper.readUrl(null, url);

        StringTokenizer st = null;

        String statusLine = null;

        if ( data != null ) {
            data = data.trim();

            st = new StringTokenizer( data, "\n");

            if ( st.hasMoreTokens() )
                statusLine = st.nextToken();
        }

        // st is not null here, because statusLine can only be set when data was not null.
        if ( statusLine != null && (statusLine.compareToIgnoreCase( "OK" ) == 0) ) {

            if ( st.hasMoreTokens() ) {
                st.nextToken(); // the line after the status is skipped
            }

            while ( st.hasMoreTokens() ) {
                try {
                    String line = st.nextToken();

                    // Lines shorter than 3 characters are skipped without an error.
                    if ( line.length() < 3 )    // skip lines too short to be a record
                        continue;

                    StringTokenizer sLiner = new StringTokenizer( line, "|" );

                    String dbname = sLiner.nextToken();
                    String type = sLiner.nextToken();
                    String id = sLiner.nextToken();
                    String nameKey = sLiner.nextToken();
                    String version = sLiner.nextToken();
                    // A size that is not a number is only logged and the record is kept. A missing
                    // size field throws NoSuchElementException, and the whole line is skipped.
                    try {    // size field is required and checked, but not stored
                        String sizeStr = sLiner.nextToken();
                        Integer.valueOf( sizeStr ).intValue();
                    } catch ( NumberFormatException nfe ) {
                        Log.e(TAG, "SQLiteDB: getInfoFromWeb: " + nfe);
                    }

                    // Only records whose name key is an integer category id are accepted, and only
                    // for categories that appear in catstatus.
                    if (nameKey.matches("-?\\d+")) {    // check for an int

                        int catID = Integer.parseInt(nameKey);

                        if (catstatus.containsKey(catID)) {

                            SQLiteRec liteRec = new SQLiteRec(dbname, type, id, nameKey, version, -1);

                            liteRecs.put(nameKey, liteRec);
                            // Every accepted record starts as brand new; readSQLiteFromDevice sets
                            // this to false for categories it finds on the device.
                            brandNewOrNotMap.put(nameKey, true); // since not yet on the device
                        }
                    }
                }

                catch ( NoSuchElementException nse ) {
                    // problem with the syntax of incoming record, skip it
                    Log.e(TAG, "SQliteDB: getInfoFromWeb: " + nse);
                }
            }
        }

        else {
            success = false;
            Log.i( TAG, "getting sqlitedb web data: " + (data == null?"null":data.substring(0, Math.min(30,data.length()))) );
        }

        return success;
    }

	/*
		compares the db records already on the device with the ones from the web,
		drops the ones that are current and marks the others as updates
		returns true
	 */

    private boolean readSQLiteFromDevice(HashMap<Integer, Integer> catstatus) {

        boolean success = true;

	    CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);

	    for ( SQLiteRec rec : catDB.getSQLiteRecs() ) {

            String nameKey = rec.getExtra();

            // A device record whose name key is not an integer is ignored here and keeps its file.
            if ( !nameKey.matches( "-?\\d+" ) )   // not an int, so continue
                continue;

            int catID = Integer.parseInt( nameKey );

	        Log.i(TAG, "readSQLiteFromDevice(), nameKey: " + nameKey);

	        SQLiteRec liteRec = liteRecs.get(nameKey);

		    if ( liteRec != null ) {

                if (catstatus.containsKey(catID)) {

                        File f = new File(dataDir + File.separatorChar + nameKey + ".db");

                        int catInfoSts = catstatus.get(catID);

                        // A local copy counts as loaded only when its category status is 1 or 2
                        // and its file is still in the data dir.
                        boolean dbOK = (catInfoSts == 1 || catInfoSts == 2) && f.exists();

                        Log.i(TAG, "readSQLiteFromDevice: " + f.getAbsolutePath() + ", catInfoStatus: " + catInfoSts + ", f.exists: " + f.exists() + ", isSameVer: " + rec.isTheSameVersion(liteRec));

                        if (rec.isTheSameVersion(liteRec) && dbOK) {

                            Log.i(TAG, " readSQLiteFromDevice, already have: " + nameKey);
                            // Removing the record here keeps it out of loadSQLiteOntoDevice, which
                            // downloads every key still left in liteRecs.
                            liteRecs.remove(nameKey); // don't want it, since we have it
                        } else {
                            // new version, or the db file is missing or not fully loaded

                            Log.i(TAG, " readSQLiteFromDevice, new version, deleting file: " + f.getAbsolutePath());

                            // The record stays in liteRecs so it is downloaded again, but as an
                            // existing category, so its badge becomes UPDATED rather than NEW.
                            brandNewOrNotMap.put(nameKey, false);
                        }
                    }
		    }
		    else {
			    Log.i(TAG, " readSQLiteFromDevice, deleting file");
		    }
	    }

        return success;
    }

	private void loadSQLiteOntoDevice() {

        Log.i(TAG, "loadSQLiteOntoDevice()");

		String loadingPath = UBActivity.getLoadingDir(dataDir);

		// puts the db files from liteRecs onto the device

        Set<String> nameKeys = liteRecs.keySet(); // these are the names of the db's that we need updated

        // set the thread count and zero the progress of each db before downloading
        final int activeThreadCount = nameKeys.size();
        // keySet is a live view of liteRecs, so the two loops below walk the same keys in the same
        // order.
        Iterator<String> iter = nameKeys.iterator();

        if ( updateStatus != null ) {

            // The count has to be set before any thread starts, so it matches the number of keys
            // still left in liteRecs.
            updateStatus.setThreadsLeftToComplete(activeThreadCount);

            while (iter.hasNext()) {

                String nameKey = iter.next();

                SQLiteRec rec = liteRecs.get(nameKey);

                int catID = Integer.parseInt(rec.getExtra());

                Log.i(TAG, "setting prog to 0 for db: " + nameKey);

                updateStatus.setProg(catID, 0);
            }
        }

		String dburl = baseUrl + "syncdb/profile?key=" + customerKey;

        int dbNum = 0;

        final Iterator<String> iter2 = nameKeys.iterator();

        while ( iter2.hasNext() ) {

	        // dbNum changes with each loop, so the anonymous Runnable takes this final copy; it is
	        // only used as the number in the log line.
	        final int dbNum2 = ++dbNum;

	        final String nameKey = iter2.next();

            if ( updateStatus != null ) {

	            // This blocks the loop, polling every 100 ms, until updateStatus accepts another
	            // thread, so the number of downloads running at once is limited there.
	            while( !updateStatus.registerThread() ) {

		            try {
			            Thread.sleep( 100 );
		            } catch ( InterruptedException e ) {
			            e.printStackTrace();
		            }
	            }

				new Thread( new Runnable() {
		        	@Override public void run() {
		        		downloadDB( nameKey, dburl, dbNum2, loadingPath, brandNewOrNotMap.get(nameKey) );
				        // Each worker frees its slot itself once its download returns, which lets
				        // the waiting loop start the next one.
				        updateStatus.unregisterThread();
		        	}
		        } ).start();
			}
			else {
				// Without updateStatus the downloads run one after another on the calling thread,
				// and the badge is always UPDATED.
				downloadDB( nameKey, dburl, dbNum2, loadingPath, false );
			}
		}
	}

	private void downloadDB( String nameKey, String baseurl, int dbNum, String loadingPath, boolean brandNewCat ) {

		// note: nameKey also happens to be catNum

		int catNum = Integer.parseInt( nameKey );

		SQLiteRec rec = liteRecs.get( nameKey );

		String url = baseurl + "&type=" + rec.getType() + "&id=" + rec.getID() + "&ver=" + rec.getVersion();

		Log.i( TAG, "db url " + dbNum + ": " + redactKey(url) );

		// Spaces are encoded after the url is logged, so the log shows the raw type, id and
		// version.
		url = url.replaceAll( " ", "%20" );

		String filePath = loadingPath + nameKey + ".db";

		FileOutputStream fos = null;
		boolean result = false;

		try {
            File loadingDir = new File(loadingPath);

            if (!loadingDir.exists()) {
                Log.i(TAG, "making loadingDirPath dir: " + loadingPath);
                loadingDir.mkdirs();
            }

            File f = new File(filePath);
            int readLoops = 0;
            result = false;

            // This makes at most 3 tries. Each try deletes and recreates the file, so bytes from a
            // failed try are not kept.
            while ((!result) && readLoops++ < 3) { // give up after max 3 read tries

                if (fos != null) {
                    fos.close();
                }
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                fos = new FileOutputStream(filePath);

                result = PalmHelper.readBinaryUrlToFile(fos, url, updateStatus, catNum, false);

                if ( !result )
                    Log.e(TAG, "problem downloading sqlitedb url: " + redactKey(url));
                else
                    Log.i(TAG, "wrote db file: " + filePath + " from url: " + redactKey(url));
            }
		}
		catch ( IOException ioe ) {
			// files could not be created, e.g. storage is full or permission was denied
			Log.e( TAG, "downloadDB(): " + ioe );
		}
		finally {
			if ( fos != null ) {
				try {
					fos.flush();
					fos.close();
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}

			// Only on success is a badge set, the category status set to 1 and the file moved out
			// of the loading dir.
			if ( result ) {

                Log.i(TAG, "downloadDB(), nameKey: " + nameKey + ", brandNewCat: " + brandNewCat);

                // icon badge for a single category
                BadgePropsLoader.getProperties(context).setBadgeStatus(nameKey, brandNewCat?BadgePropsLoader.Status.NEW:BadgePropsLoader.Status.UPDATED, context);

                CategoriesDB db = CategoriesDB.getCategoriesDB(context);

                db.updateCatInfoStatus(nameKey, 1);

                // only move the db file out of the loading dir while the activity is active
                if (updateStatus != null && updateStatus.getActivityIsActive())
                    result = db.moveFromLoadingDir(context, nameKey);
            }

			if ( !result ) {
				Log.i( TAG, "no success adding " + rec.getDBName() );
			}

			if ( updateStatus != null ) {
				// Progress is set to 100 whether or not the download worked, so the category
				// always ends as complete.
				updateStatus.setProg(catNum, 100);
			}
		}
	}

	/**
	 * The result is url + "syncdb/profile?key=" + custKey + "&type=nall", so url has to end with
	 * '/'.
	 */
	public static String getSQLiteUrl( String url, String custKey ) {

		StringBuffer buf = new StringBuffer( url );

        buf.append("syncdb");

		buf.append( "/profile?key=" ).append( custKey );

		buf.append( "&type=nall" );

		return buf.toString();
	}

	// hides the customer key when a url is logged
	private static String redactKey( String url ) {
		// Everything up to the next '&' is replaced, so "key=abc&type=nall" becomes
		// "key=***&type=nall".
		return url.replaceAll( "key=[^&]*", "key=***" );
	}
}
