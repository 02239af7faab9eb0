package com.amazon.mp3.store.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.SQLiteOpenHelper;

import java.util.Locale;

/**
 * Process-wide singleton over a local SQLite cache of the genre tree. Each row holds a genre name,
 * its parent row id and one node id string per node type.
 */
public final class GenreHierarchy {
	/**
	 * Node type selectors for lookups. NODE_TYPE_ALBUM reads album_node; any other value reads
	 * song_node.
	 */
	public static final int NODE_TYPE_TRACK = 0;
	public static final int NODE_TYPE_ALBUM = 1;
	
	// Columns & table for the genre table
	public static final String GENRE_TABLE = "genreHierarchy";
	public static final String ID_COLUMN = "_id";
	public static final String NAME_COLUMN = "name";
	public static final String PARENT_ID_COLUMN = "parentId";
	public static final String ALBUM_NODE_COLUMN = "album_node";
	public static final String SONG_NODE_COLUMN = "song_node";

	// Database name and version info
	private static final String DATABASE_NAME = "GenreHierarchy.db";
	/**
	 * Upgrading from any version below 3 drops and recreates the table and loses every cached row.
	 * Extend onUpgrade whenever this is raised.
	 */
	private static final int VERSION = 3;
	
	// Expiration time for genre hierarchy cache time
	private static final long GENRE_HIEARCHY_CACHE_EXPIRATION = (86400000); // 1d in milliseconds
	
	// Instance variables 
	private SQLiteDatabase mDatabase;
	/**
	 * Stays zero unless a root row was found while the cache was fresh. getMainGenres filters on
	 * this value, so with zero it returns rows whose parentId is 0.
	 */
	private long mRootParentId;
	private static GenreHierarchy sInstance;

	public static final String TAG = "GenreHierarchy";
	
	/**
	 * Opens the genre database and keeps its single table in the current schema.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context, String name, CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		/**
		 * Initializes the tables in the SQLite database.
		 */
		private void initializeTables(SQLiteDatabase db) {
			// Creates tables as necessary, and is a no-op if they're already present.
			String sql = String.format(
					" CREATE TABLE IF NOT EXISTS %s (" +
					"   %s INTEGER PRIMARY KEY AUTOINCREMENT," +
					"   %s INTEGER," +
					"   %s STRING," +
					"   %s INTEGER," +
					"   %s INTEGER);", 
					GenreHierarchy.GENRE_TABLE, 
					GenreHierarchy.ID_COLUMN, 
					GenreHierarchy.PARENT_ID_COLUMN,
					GenreHierarchy.NAME_COLUMN, 
					GenreHierarchy.ALBUM_NODE_COLUMN,
					GenreHierarchy.SONG_NODE_COLUMN);
			db.execSQL(sql);
		}
		
		/**
		 * The drop is needed because CREATE TABLE IF NOT EXISTS alone would keep an old table with
		 * its old columns.
		 */
		private void reinitializeTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + GenreHierarchy.GENRE_TABLE + ";");
			initializeTables(db);
		}

		public void onCreate(SQLiteDatabase db) {
			initializeTables(db);
		}

		/**
		 * Upgrades the database from the old version to the new one. 
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Versions 1 and 2 get a fresh, empty table. Upgrades starting from 3 or later keep
			// the existing data.
			if (oldVersion < 3) {
				reinitializeTable(db);
			}
		}
	}
	
	/**
	 * Opens, creating or upgrading as needed, a writable database. The root id is read only when
	 * the last lookup stamp is less than a day old.
	 */
	private GenreHierarchy(final Context context) {
		mDatabase = (new DatabaseHelper(context, DATABASE_NAME, null, VERSION))
				.getWritableDatabase();
		
		// stays zero if the cache has expired
		if (!isExpired(context)) {
			mRootParentId = getRootParentId();
		}
	}
	
	/**
	 * Closes the database and releases this singleton 
	 */
	public static void close() {
		// Uses the same class lock as getInstance, so closing cannot interleave with creation. The
		// next getInstance builds a new instance and reopens the database.
		synchronized(GenreHierarchy.class) {
			if (sInstance != null) {
				sInstance.mDatabase.close();
				sInstance = null;
			}
		}
	}
	
	/**  
	 * Returns the instance of this class given the appContext
	 * 
	 * @param context the application context
	 * @return	the singleton for this instance
	 */
	public static GenreHierarchy getInstance(final Context context) {
		// The class lock ensures only one instance is built. Once it exists, the context passed on
		// later calls is ignored.
		synchronized(GenreHierarchy.class) {
			if (sInstance == null) {
				sInstance = new GenreHierarchy(context);
			}
			return sInstance;
		}
	}
	
	/**
     * Retrieves a Node with the given name, Node type and flag indicating if it
     * should do a partial name match or a full match
     * 
     * @param name the name of the node to be retrieved
     * @param nodeType the type of the node to be retrieved
     * @param partialMatch flag indicating if it should do a partial name match
     *            or a full match
     * @return a Node object with the given node criteria or null if no match
     *         was found in the local cache.
     */
    private GenreNode getNodeByName(String name, Integer nodeType, boolean partialMatch) {
        // Only the first matching row is used. With partialMatch, "rock" becomes "%rock%" and
        // matches any name containing it. SQLite LIKE ignores case for ASCII letters.
        Cursor cursor = null;
        synchronized (this) {
            name = (partialMatch) ? "%" + name + "%" : name;
            
            try {
                String trackNodeStr = null;
                String albumNodeStr = null;
                String nodeName = null;
                
                String selection = NAME_COLUMN + " LIKE ?";
                String selectionArgs[] = { name };
                String projection[] = { ID_COLUMN, ALBUM_NODE_COLUMN, SONG_NODE_COLUMN, NAME_COLUMN };
                
                // Run query over the name's genre
                cursor = mDatabase.query(GENRE_TABLE, projection, 
                        selection, selectionArgs, null, null, null);
                if ((cursor != null) && cursor.moveToNext()) {
                    // Get the node columns and the name
                    albumNodeStr = cursor.getString(1);
                    trackNodeStr = cursor.getString(2);
                    nodeName = cursor.getString(3);
                }
                
                // Any non-null column yields a node, so the returned node can carry a null id for
                // the requested type.
                return (albumNodeStr != null || trackNodeStr != null || nodeName != null) ?
                        (nodeType == NODE_TYPE_ALBUM) ? new Node(albumNodeStr, nodeName) :
                            new Node(trackNodeStr, nodeName) : null;  
            } finally {
                DbUtil.closeCursor(cursor);
            }
        }
    }
	
   /**
    * The root is the row literally named 'parent'. Returns 0 when no such row exists.
    */
   private long getRootParentId() {
        Cursor cursor = null;
        try {
            // select _id from genreHierarchy where name='parent'
            cursor = mDatabase.query(GENRE_TABLE, new String[] {
                ID_COLUMN
            }, NAME_COLUMN + "='parent'", null, null, null, null);
            
            if (cursor.moveToNext()) {
                final long parentId = cursor.getLong(0);
                cursor.close();
                
                return parentId;
            }
            
            return 0L;
        } finally {
            DbUtil.closeCursor(cursor);
        }
    }

	/**
	 * A missing stamp reads as 0, so a cache that was never stamped is always expired. Stamped at
	 * T, it is still fresh at T+86,400,000 ms and expired at T+86,400,001 ms. This class only
	 * reads the stamp.
	 */
	public static boolean isExpired(final Context appContext) {
		// get current time
		final long currentTime = System.currentTimeMillis();
	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		final long cached = prefs.getLong(
					appContext.getString(R.string.setting_key_last_genre_hierarchy_lookup), 0);
		return (currentTime - cached) > GENRE_HIEARCHY_CACHE_EXPIRATION; 
	}
	
	/**
	 * Removes all rows but keeps the table and leaves mRootParentId unchanged. Use setRootParentId
	 * once the tree is reloaded.
	 */
	public void clearCache() {
	    synchronized (this) {
	        mDatabase.delete(GENRE_TABLE, null, null);
	    }
	}
	
	/**
	 * Returns the database instance. Callers are responsible for
	 * closing cursors retrieved using this database.
	 */
	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}
	
	/**
	 * Top-level genres are the rows whose parent is the root id. Ordering by the AUTOINCREMENT _id
	 * returns them in insertion order. The caller must close the cursor.
	 */
	public Cursor getMainGenres() {
	    String colums[] = {ID_COLUMN, NAME_COLUMN, PARENT_ID_COLUMN, SONG_NODE_COLUMN, ALBUM_NODE_COLUMN};
	    String selection = PARENT_ID_COLUMN +  " = " + mRootParentId;
	    return mDatabase.query(GENRE_TABLE, colums, selection, null, null, null, ID_COLUMN + " ASC");
	}
	
	/**
	 * Returns the parent row itself together with its direct children in one cursor, ordered by
	 * _id. The caller must close the cursor.
	 */
	public Cursor getSubGenresWithParentId(final long parentId) {
	    String colums[] = {ID_COLUMN, NAME_COLUMN, PARENT_ID_COLUMN, SONG_NODE_COLUMN, ALBUM_NODE_COLUMN};
	    String selection = PARENT_ID_COLUMN +  " = " + parentId + " OR " 
	        + ID_COLUMN +  " = " + parentId ;
	    return mDatabase.query(GENRE_TABLE, colums, selection, null, null, null, ID_COLUMN + " ASC");
	}
	
	/**
	 * True when no row names this id as its parent, and also when the query yields no cursor.
	 */
	public boolean isLeafNode( final long parentId ){
	    final String queryString = "SELECT COUNT(" + PARENT_ID_COLUMN + 
	        ") FROM " + GENRE_TABLE + " WHERE " + PARENT_ID_COLUMN +
	        "=" + parentId;
	    Cursor cursor = null;
	    try {
	        cursor = mDatabase.rawQuery(queryString, null);
	        if(cursor != null && cursor.moveToFirst()){
	            final int count = cursor.getInt(0); 
	            if(count > 0){
	                return false;
	            }
	        }
	        return true;
	    } finally {
	        DbUtil.closeCursor(cursor);
	    }
	}
	
	/**
	 * Looks up by _id and returns null when no row matches. Unlike getNodeByName, a row with a
	 * name but no node ids also gives null.
	 */
	public GenreNode getNodeById(final String id, final int nodeType) {
	    Cursor cursor = null;
        try {
            synchronized (this) {
                cursor = mDatabase.query(
                        GenreHierarchy.GENRE_TABLE,
                        new String[] { GenreHierarchy.NAME_COLUMN,
                                GenreHierarchy.ALBUM_NODE_COLUMN,
                                GenreHierarchy.SONG_NODE_COLUMN },
                        GenreHierarchy.ID_COLUMN + "=?", new String[] { id },
                        null, null, null);
                
                String trackNodeStr = null;
                String albumNodeStr = null;
                String geneName = null;
                
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        geneName = cursor.getString(0);
                        albumNodeStr = cursor.getString(1);
                        trackNodeStr = cursor.getString(2);
                    }
                }

                final GenreNode node = (albumNodeStr != null
                        || trackNodeStr != null) ? (nodeType == GenreHierarchy.NODE_TYPE_ALBUM) ?
                        new Node(albumNodeStr, geneName) : new Node(trackNodeStr, geneName)
                        : null;

                return node;
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }
	}
	
	/**
	 * Changes only the in-memory value. A new instance rereads the root from the table.
	 */
	public void setRootParentId(final long id) {
	    mRootParentId = id;
	}
	
	/**
	 * Tries to match the given genre with a node in the cached tree. Returns the node 
	 * if a match was found or null if it failed to match.
	 * 
	 * @param name Genre name to be matched 
	 * @return a Node object if there is a match or null if no match was found
	 */
	public GenreNode tryMatchGenreName(String name, final int nodeType) {
	    // Tries an exact match on the lowercased, trimmed name first. It then tries each word as a
	    // substring, and the first hit wins. For example, "Alternative Rock" tries "alternative
	    // rock", then "%alternative%", then "%rock%".
	    synchronized(this) {    
	        // Treat corner cases and prepare string for compare
			if (name == null || name.length() == 0) {
				return null;
			}
			name = name.toLowerCase(Locale.getDefault()).trim();
	
			GenreNode node = getNodeByName(name, nodeType, false);
			// Didn't find an exact match, try a partial one
			if (node == null) {
			    final String[] pieces = name.split(" |\\t|\\r|\\n");
				for (String piece : pieces) {
				    if (piece.length() == 0) {
				        continue;
				    }
				    node = getNodeByName(piece, nodeType, true);
					if (node != null) {
						break;
					}
				}
			}
	
			// Return node
			return node;
		}
	}
	
	/**
	 * Immutable pair of the node id for the chosen type and the genre name. The id may be null.
	 */
	private static class Node implements GenreNode {
	    private String mNodeId;
	    private String mName;

	    public Node(String nodeId, String name) {
	        mName = name;
	        mNodeId = nodeId;
	    }

	    public String getId() {
	        return mNodeId;
	    }

	    public String getName() {
	        return mName;
	    }
	}
}
