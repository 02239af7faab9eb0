package com.amazon.mp3.store.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.metadata.GenreHierarchy;
import com.amazon.mp3.util.IoUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * This job will go and fetch the genre hierarchy that arrives as XML 
 * from the server and cache the hierarchy locally.  New nodes are inserted
 * and existing nodes are updated in the db.
 * The structure is flat and makes use of self joins for easier/faster lookups
 */
public class GenreHierarchyLoadJob extends Job {
    private static final String TAG = "GenreHierarchyLoadJob";
    private SQLiteDatabase mDatabase;
    private GenreHierarchy mGenreHierarchy;
    
    /**
     * Writes go through the database owned by the GenreHierarchy instance, and this job also sets
     * that instance's root id and clears its cache.
     */
    public GenreHierarchyLoadJob(Context context) {
	mGenreHierarchy = GenreHierarchy.getInstance(context);
	mDatabase = mGenreHierarchy.getDatabase();
	
    }

    /**
     * Prepares the ContentValue for insertion
     */
    private ContentValues createNewRow(String nodeName, String id,
    	Long parentId, Integer albTrack, Cursor query)
    {
	ContentValues values = new ContentValues();
	values.put("name", nodeName);
	// NODE_TYPE_ALBUM stores the server id as album_node; any other value stores it as song_node.
	if (albTrack == GenreHierarchy.NODE_TYPE_ALBUM) {
	    values.put("album_node", id);
	} else {
	    values.put("song_node", id);
	}
	if (parentId != null) {
	    values.put("parentId", parentId);
	}
	// The caller's cursor is closed here, so callers must not use it after this call.
	query.close();
	return values;
    }

    /**
     * Determines if the given node name was one of the two given root nodes that
     * serve as the starting point for the genres.  If it is, than we have to go
     * and create this node if it doesn't exist so that it can serve as a parent
     * for all children
     * 
     * @param nodeName
     * @return the database id of the parent node if it in fact was one of the root
     * nodes.  -1 otherwise
     */
    private long createOrReturnParent(String nodeName)
    {
	// -1 means the name is not a root name or the lookup returned no cursor. insertNode then
	// treats the node as an ordinary genre.
	long rowId = -1;
    //parent needs to be inserted into the DB as it doesn't exist in the data
    //but is needed as the starting point for the genre tree.
	if (nodeName.equalsIgnoreCase("MP3 Albums") || nodeName.equalsIgnoreCase("MP3 Songs")) {
	    // The aggregate query yields a single row. Column 1 is how many "parent" rows exist, and
	    // column 0 is the _id of one of them.
	    Cursor check = mDatabase.rawQuery("SELECT _id, COUNT(_id) FROM genreHierarchy WHERE name = ?",
		    new String[] {"parent"});
	    if (check == null) {
		return rowId;
	    }
	    if (check.moveToFirst()) {
		//count the number of times 'parent' appears and if it is less than 1
		//lets add it.
		if (check.getInt(1) < 1) {
		    ContentValues values = new ContentValues(1);
		    values.put("name", "parent");
		    // Only one "parent" row is ever created. Both "MP3 Albums" and "MP3 Songs" resolve to
		    // it, so both subtrees share one root.
		    rowId = mDatabase.insert("genreHierarchy", "_id", values);
		    check.close();
		    //Once we have our id for 'parent' then we set it for the
		    //GenreHierarchy to use as a starting point for querying and searching.
		    mGenreHierarchy.setRootParentId(rowId);
		} else {
		    //return the id of our parent to parent the given node that determined
		    //necessity of the check.
		    rowId = check.getInt(0);
		    check.close();
		}
	    }
	}
	return rowId;
    }

    /**
     * Recursively inserts the current node into the database.  This method
     * will return when the XmlPullParser encounters a node tag ending
     * 
     * Pass in the parser from a START_DOCUMENT event after one XmlPullParser.next() and
     * this method will handle the traversal and insertion of objects into the
     * table
     * 
     * @param xpp  XmlPullParser
     * @param parentId  Db handle of parent table row
     */
    private void insertCurrentNode(XmlPullParser xpp, Long parentId, Integer albTrack) throws Exception
    {
	String name, id;
	long rowId;
    boolean checkForParent = false;

	if (albTrack == null) {
	    // A null albTrack marks the top-level call. It starts with album ids and switches to song
	    // ids after its first child subtree.
	    checkForParent = true;
	    albTrack = GenreHierarchy.NODE_TYPE_ALBUM;
	}

	// The parser must be on a start tag with at least one attribute. The first attribute's
	// namespace is used to read both id and name.
	String namespace = xpp.getAttributeNamespace(0);

	//If the parentId that was passed in is not null, then we've just traversed to a 
	//new node and as it was inserted, the XmlPullParser most likely will be sitting
	//on that insertion to child text.  We must skip that so that we don't keep the same
	//nodeName and create tons of empty insertions for nothing
	if (parentId != null) {
	    xpp.next();
	}

	int eventType = xpp.getEventType();
	while(eventType != XmlPullParser.END_DOCUMENT) {
	    switch(eventType) {
	    case XmlPullParser.START_TAG:
		if (xpp.getName().equals("node")) {
		    //find this nodes ID
		    id = xpp.getAttributeValue(namespace, "id");
		    //find the name of this node.
		    name = xpp.getAttributeValue(namespace, "name");
		    //xpp is sitting at a START_TAG, go into recursion!
		    rowId = insertNode(name, id, parentId, albTrack);
		    // The recursive call returns at its node's END_TAG, and the next() below moves past it
		    // to any sibling.
		    insertCurrentNode(xpp, rowId, albTrack);
		    // Only the top-level call flips the flag. Its first child subtree is stored as album
		    // nodes and every later one as song nodes.
		    if (checkForParent && albTrack == GenreHierarchy.NODE_TYPE_ALBUM) {
			albTrack = GenreHierarchy.NODE_TYPE_TRACK;
		    }
		}
		break;
	    case XmlPullParser.END_TAG:
		    if (xpp.getName().equals("node")) {
			//Recursion leaving the inner method on the next END_TAG
		    	//does the job of getting the xpp back to a position to
		    	//insert sibling child nodes.
		    	return;
		    }
		    break;
	    }
	    eventType = xpp.next();
	}
    }

    /**
     * Utility method for inserting name and parent_id into the table.
     * @param nodeName
     * @param id
     * @param parentId
     * @param albTrack
     * @return the db id that exists/was inserted for this entry
     */
    private long insertNode(String nodeName, String id, Long parentId, Integer albTrack)
    {
    	//check for parent
    	long nodeId = createOrReturnParent(nodeName);
 	// Root names get no row of their own; their children attach directly to the shared "parent"
 	// row.
 	if (nodeId != -1) {
 	    return nodeId;
 	}
	//There could be multiple instances of the same genre with different parents
 	//so lets see what we have
 	Cursor query = mDatabase.query("genreHierarchy", new String[] {"name", "parentId"},
    	    "name LIKE ? AND parentId=?", 
    	    new String[] {nodeName, Long.toString(parentId)}, null, null, null);
	if (query.getCount() > 0) {
	    //We've found a match with the same parent and the same name, lets not insert
	    //and return the db handle for that row
	    if (query.moveToFirst()) {
		if (query.getInt(1) != parentId) {
		    ContentValues values = createNewRow(nodeName, id, parentId, albTrack, query);
		    return mDatabase.insert("genreHierarchy", "_id",
			    values);
		}
	    }
	} else {
	    ContentValues values = createNewRow(nodeName, id, parentId, albTrack, query);
	    return mDatabase.insert("genreHierarchy", "_id", values);
	}
	// For an existing row with this name and parent, its _id is looked up and its node id column
	// is updated instead of inserting a duplicate.
	query.close();
	
	//grab the old id 
	long _id = 0;
	try {
	    query = mDatabase.query(
		"genreHierarchy",
		new String[]{ "_id" }, 
		"name=? AND parentId=" + parentId,
		new String[] { nodeName },
		null, null, null);
	    if (query != null && query.moveToFirst()) {
		// _id stays 0 if the lookup finds no row.
		_id = query.getInt(0); 
	    }
	} finally {
	    if (query != null) {
		query.close();
	    }
	}
	
	ContentValues values = new ContentValues();
	if (albTrack == GenreHierarchy.NODE_TYPE_ALBUM) {
	    values.put("album_node", id);
	} else {
	    values.put("song_node", id);
	}
	values.put("parentId", parentId);

	mDatabase.update(
	        "genreHierarchy",
	        values,
	        "name = ? AND parentId= ?",
	        new String[] { nodeName, String.valueOf(parentId) });
	
     return _id;
    }

    /**
     * Parse the genre hierarchy XML data and store it locally
     *
     * @param xml The genre hierarchy XML
     * @throws Exception
     */
    private void parseGenreHierarchy(XmlPullParser xml) throws Exception {
	if (xml == null) {
	    return;
	}
	//It is important that everything in this method is run in a transaction as
	//it will become extremely slow for updates if it is not.
	mDatabase.beginTransaction();
	mGenreHierarchy.clearCache();
	try {
	    int eventType = xml.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
		switch(eventType) {
		case XmlPullParser.START_TAG:
		    if (xml.getName().equals("node")) {
			insertCurrentNode(xml, null, null);
		    }
		}
		eventType = xml.next();
	    }
	    // Marked successful only after the whole document is parsed. Any exception rolls back
	    // every insert and update made in this run.
	    mDatabase.setTransactionSuccessful();
	} finally {
	    mDatabase.endTransaction();
	}
    }
	
	@Override
	public void cancel() {
		// Ending the transaction without marking it successful rolls back the pending writes.
		if (mDatabase.inTransaction()) {
			mDatabase.endTransaction();
		}
	}

	@Override
	public boolean restartable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.amazon.mp3.service.job.Job#run()
	 */
	@Override
	public int run() throws Exception {
        //grab the genre hierarchy URL
        String urlString = Configuration.getInstance().getString("url_genre_hierarchy");
        String genreUrlString = urlString + "?clientid=android" ;

        Uri urlGenre = Uri.parse(genreUrlString);

        // create our httpClient and get a response
        XmlHttpClient httpClient = new XmlHttpClient();

        try {
            // A null result makes parseGenreHierarchy return without touching the database.
            parseGenreHierarchy(httpClient.execute(urlGenre).getResult());
        } finally {
            IoUtil.close(httpClient);
        }

        //update our time
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// The lookup time is stored only if fetching and parsing did not throw.
		editor.putLong(getContext().getString(R.string.setting_key_last_genre_hierarchy_lookup), System.currentTimeMillis());
		editor.commit();

		return Job.RESULT_SUCCESS;
	}

}
