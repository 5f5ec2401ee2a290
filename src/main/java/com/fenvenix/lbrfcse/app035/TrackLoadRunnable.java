/*
 * Shows the track-info dialog for one item from its own title and description alone, with artist,
 * album, year and shoutcast left blank; the progress timer is restarted before the fields are set.
 */
package com.fenvenix.lbrfcse.app035;

final class TrackLoadRunnable implements Runnable {

	final Audio26535 audio;
	final AudioItem item;
	
	TrackLoadRunnable(Audio26535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio26535.DIALOG_GETTING_TRACK_INFO);
		audio.cancelProgressTimer();
		audio.startProgressTimer();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio26535.DIALOG_TRACK_INFO);
	}

};
