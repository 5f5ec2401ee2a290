/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, with empty artist,
 * album and year when the result is null, then restarts the progress timer and shows the
 * track-info dialog.
 */
package com.fenvenix.lbrfcse.app035;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio26535 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio26535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio26535.DIALOG_GETTING_TRACK_INFO);
		audio.cancelProgressTimer();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after every field is set, so the strings are built from this item's values.
		audio.updateTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.startProgressTimer();
		audio.showDialog(Audio26535.DIALOG_TRACK_INFO);
	}
}
