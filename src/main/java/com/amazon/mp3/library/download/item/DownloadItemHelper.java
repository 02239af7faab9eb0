/*
 * Declares an empty public class with no fields or methods.
 */
package com.amazon.mp3.library.download.item;

public class DownloadItemHelper {}
