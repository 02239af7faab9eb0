/*
 * Indexed, iterable sequence of genre nodes with a size and lookup by position.
 */
package com.amazon.mp3.store.metadata;

public interface GenreNodeList extends Iterable<GenreNode> {
	public int size();
	public GenreNode get(int pos);
}
