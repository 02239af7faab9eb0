/*
 * Exposes a genre node as an id string and a display name.
 */
package com.amazon.mp3.store.metadata;

public interface GenreNode {
	public String getId();
	public String getName();
}
