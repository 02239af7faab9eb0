package com.amazon.mp3.util;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

/**
 * Section indexer over a sorted cursor column, built for use with
 * fast scroll.
 */
public class WindowedAlphabetIndexer extends DataSetObserver implements SectionIndexer {

    protected int mColumnIndex;

    protected Cursor mDataCursor;

    protected CharSequence mAlphabet;

    private SparseIntArray mAlphaMap;

    private int mAlphabetLength;
    
    private String mAlphabetArray[];

    private Collator mCollator;

    /**
     * Registers itself as an observer of the cursor so cached positions are dropped when the data
     * changes. A null cursor is allowed, and every lookup then returns 0.
     */
    public WindowedAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {

        mDataCursor = cursor;
        mColumnIndex = sortedColumnIndex;
        mAlphabet = alphabet;
        mAlphabetLength = mAlphabet.length();
        mAlphabetArray = new String[mAlphabetLength];
        
        for (int i = 0; i < mAlphabetLength; i++) {
            mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
        }
        
        // Maps a section character's code to the first row found for it. It starts empty and fills
        // lazily in getPositionForSection.
        mAlphaMap = new SparseIntArray(mAlphabetLength);

        if (cursor != null) {
            cursor.registerDataSetObserver(this);
        }

        mCollator = Collator.getInstance();
        // At primary strength, case and accent differences are ignored, so "a", "A" and "á" all
        // fall in the same section.
        mCollator.setStrength(Collator.PRIMARY);
    }

    /**
     * Only the first character of the word is compared. The result is negative, zero or positive
     * like any Collator comparison.
     */
    protected int compare(String word, String letter) {

        final String firstLetter;
        if (word.length() == 0) {
            // An empty value is compared as a single space.
            firstLetter = " ";
        } else {
            firstLetter = word.substring(0, 1);
        }
        return mCollator.compare(firstLetter, letter);
    }

    /**
     * Performs a binary search or cache lookup to find the first row that
     * starts with the given section that corresponds to a character.
     *
     * @param sectionIndex the section to search for
     * @return the row index of the first occurrence, or the nearest next letter.
     *         For instance, if searching for "T" and no "T" is found, then the first
     *         row starting with "U" or any higher letter is returned.
     *         If there are no rows in the cursor, 0 is returned.
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int sectionIndex) {

        SparseIntArray alphaMap = mAlphaMap;
        Cursor cursor = mDataCursor;
        if (cursor == null || mAlphabet == null) {
            return 0;
        }

        // Section 0 always maps to row 0, without consulting or filling the cache.
        if (sectionIndex <= 0) {
            return 0;
        }
        // Out-of-range sections are clamped to the last letter.
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }

        // Saved so the cursor can be moved back after the search.
        int start = cursor.getPosition();
        int count = cursor.getCount();
        int startIndex = 0;
        int endIndex = count;

        char letter = mAlphabet.charAt(sectionIndex);
        String targetLetter = Character.toString(letter);

        // The cache key is the letter's char code, not the section index.
        int key = letter;
        // Check map
        int pos = alphaMap.get(key, Integer.MIN_VALUE);
        if (Integer.MIN_VALUE != pos) {
            final int containedAt = pos;
            return containedAt + startIndex;
        }

        // Restrict search range based on lower and upper bounds.
        // Try to find the window to search by sliding back from the current
        // section to find the first cached ranges.
        for (int i = sectionIndex - 1; i >= 0; i--) {
            // The nearest earlier section with a cached row becomes the lower bound of the search
            // window.
            int keyScan = mAlphabet.charAt(i);
            pos = alphaMap.get(keyScan, Integer.MIN_VALUE);
            if (pos != Integer.MIN_VALUE) {
                pos = Math.abs(pos);
                startIndex = pos;
                break;
            }
        }

        /*
         * Search beyond end of current section
         */
        int limit = mAlphabetLength;
        // The nearest later section with a cached row becomes the upper bound. Without one, the
        // bound stays at count.
        for (int i = sectionIndex + 1; i < limit; i++) {
            char keyScan = mAlphabet.charAt(i);
            pos = alphaMap.get(keyScan, Integer.MIN_VALUE);
            if (pos != Integer.MIN_VALUE) {
                pos = Math.abs(pos);
                endIndex = pos;
                break;
            }
        }

        // This is the expected rows per letter, for example 260 rows and 26 letters give a stride
        // of 10; at least 1, so the scan below moves on with fewer rows than letters.
        int increment = Math.max(1, count / mAlphabetLength);
        String dataString;
        
        // Start one section's worth of rows past the lower bound
        int currentPos = startIndex + increment;

        // Search forward until we pass our query or run out
        while (currentPos < endIndex) {
            cursor.moveToPosition(currentPos);
            dataString = cursor.getString(mColumnIndex);
            if (dataString == null) {

                // Null section label means keep looking back.
                if (currentPos != 0) {
                    // A null value gives no letter to compare, so the row above is tried instead.
                    currentPos -= 1;
                    continue;
                }
                break;
            }

            int hit = compare(dataString, targetLetter);
            
            // The first sampled row at or past the target closes the window. Each earlier sample
            // raises the lower bound.
            if (hit >= 0) {
                /*
                 * Item is >= to the value we are fastscrolling for
                 */
                endIndex = currentPos;
                break;
            }
            startIndex = currentPos;
            currentPos += increment;
        }

        // Use binary search to refine the section start
        currentPos = (startIndex + endIndex) / 2;
        // Binary search keeps startIndex at or below the target's first row and endIndex at or
        // after it.
        while (currentPos < endIndex && currentPos >= 0) {
            cursor.moveToPosition(currentPos);
            dataString = cursor.getString(mColumnIndex);
            if (null == dataString) {
                if (currentPos == 0) {
                    break;
                } else {
                    currentPos -= 1;
                    continue;
                }
            } else {
                int hit = compare(dataString, targetLetter);

                if (hit == 0) {
                    // We found our item
                    if (startIndex == currentPos) {
                        // A match at the lower bound is the first row of the section.
                        break;
                    } else {
                        endIndex = currentPos;
                    }
                } else if (hit < 0) {
                    startIndex = currentPos + 1;
                    if (startIndex >= count) {
                        // Every row sorts before the letter, so the result is count, one past the
                        // last row.
                        currentPos = count;
                        break;
                    }
                } else {
                    endIndex = currentPos;
                }
            }
            currentPos = (startIndex + endIndex) / 2;
        }

        // This can equal endIndex when no row inside the window reaches the letter.
        int findex = currentPos;

        // The result stays cached until onChanged, onInvalidated or setCursor clears the map.
        alphaMap.put(key, findex);

        // Restore original position so that user gliding around the alphabet isn't jumpy.
        cursor.moveToPosition(start);

        return findex;
    }

    /**
     * Reverse look-up to find the section for the given position.
     *
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int listPosition) {

        if (mDataCursor == null) {
            return 0;
        }
        // The shared cursor is moved to read the row, then put back.
        int key = mDataCursor.getPosition();
        mDataCursor.moveToPosition(listPosition);

        String targetLetter = mDataCursor.getString(mColumnIndex);
        mDataCursor.moveToPosition(key);
        if (targetLetter == null) {
            return 0;
        }

        // Returns the first section whose letter matches the row's first character at primary
        // strength, or 0 if none does.
        for (int i = 0; i < mAlphabetLength; i++) {
            String queryLetter = Character.toString(mAlphabet.charAt(i));
            if (compare(targetLetter, queryLetter) == 0) {
                return i;
            }
        }
        return 0;
    }

    /*
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        // The internal array is returned, not a copy.
        return mAlphabetArray;
    }

    /*
     * @see android.database.DataSetObserver#onChanged()
     */
    @Override
    public void onChanged() {
        super.onChanged();
        // Cached row positions no longer hold once the data changes.
        mAlphaMap.clear();
    }

    /*
     * @see android.database.DataSetObserver#onInvalidated()
     */
    @Override
    public void onInvalidated() {
        super.onInvalidated();
        mAlphaMap.clear();
    }

    /**
     * Moves the observer registration to the new cursor and drops positions cached for the old
     * one.
     */
    public void setCursor(Cursor cursor) {
        if (mDataCursor != null) {
            mDataCursor.unregisterDataSetObserver(this);
        }
        mDataCursor = cursor;
        if (mDataCursor != null) {
            mDataCursor.registerDataSetObserver(this);
        }
        mAlphaMap.clear();
    }
}
