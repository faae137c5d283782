/*
 * Holds the artist, album and year tags that RemoteInfoTask reads.
 */
package com.mivorio.dev442089.app485343;

/** The tags of a file track; a tag the file does not have is null. */
final class TrackMetadata {

	String artist;
	String album;
	String year;
}
