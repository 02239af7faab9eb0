/*
 * Presents a wrapped cursor under renamed columns. mColumnMap maps each name a caller asks for to
 * the wrapped cursor's column name, and a reversed copy turns wrapped names back into caller
 * names. Both are fixed at construction, and value reads pass straight through by index.
 */
package com.amazon.mp3.amp.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper around a {@link Cursor} that supports mapping one column name to
 * another on a read operation.
 */
public final class ColumnMappedCursor extends CursorWrapper {

	private final Cursor mCursor;
	private final HashMap<String, String> mColumnMap;
	private HashMap<String, String> mReversedMap;
	private String[] mAllMappedColumnNames;

	/**
	 * Constructor.
	 * 
	 * @param cursor The cursor to wrap
	 * @param map The column map to enforce when serving this cursor
	 */
	public ColumnMappedCursor(Cursor cursor, HashMap<String, String> map) {
		super(cursor);
		mCursor = cursor;
		mColumnMap = map;
		// Must run before buildMappedColumnNames, which reads mReversedMap.
		buildReversedMap();
		buildMappedColumnNames();
	}

	private void buildMappedColumnNames() {
		String[] names = mCursor.getColumnNames();
		String[] mapped = new String[names.length];
		int i = 0;
		for (String name : names) {
			// Example: with map {title -> track_title} and wrapped columns [_id, track_title], the
			// list becomes [_id, title]; unmapped names are kept as they are.
			String newName = mReversedMap.get(name);
			newName = (newName == null) ? name : newName;
			mapped[i++] = newName;
		}
		mAllMappedColumnNames = mapped;
	}

	private void buildReversedMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, String> pair : mColumnMap.entrySet()) {
			// If two keys map to the same wrapped column, only one survives here, whichever the
			// HashMap iterates last.
			map.put(pair.getValue(), pair.getKey());
		}
		mReversedMap = map;
	}

	public int getColumnIndex(String columnName) {
		// Only names in the map resolve, so an unmapped name gives -1 even if the wrapped cursor
		// has that column.
		String mapped = mColumnMap.get(columnName);
		return mapped == null ? -1 : mCursor.getColumnIndex(mapped);
	}

	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		String mapped = mColumnMap.get(columnName);
		if (mapped == null) {
			throw new IllegalArgumentException("Column name " + columnName + " not found in map!");
		}
		return mCursor.getColumnIndex(mapped);
	}

	public String getColumnName(int columnIndex) {
		String name = mCursor.getColumnName(columnIndex);
		// Unlike getColumnNames, a wrapped column with no mapped name throws here instead of
		// keeping its own name.
		name = mReversedMap.get(name);
		if (name == null) {
			throw new IllegalArgumentException("Couldn't find column name: " + columnIndex);
		}
		return name;
	}

	public String[] getColumnNames() {
		return mAllMappedColumnNames;
	}

}
