/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvenix.lbrfcse.app035;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
	
	final Audio26535 audio;

	TrackErrorRunnable(Audio26535 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio26535.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
