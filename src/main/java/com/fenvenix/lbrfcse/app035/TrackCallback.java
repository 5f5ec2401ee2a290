/*
 * Passes metadata fetched for one AudioItem to the Audio26535 activity for display.
 */
package com.fenvenix.lbrfcse.app035;

final class TrackCallback implements HttpMetadataTask.TrackListener {

	final Audio26535 audio;
	final AudioItem item;

	TrackCallback(Audio26535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackData data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onHtmlError(String resultHTML, int error) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored.
		if ((error == -3)
				|| (error == -1)) {
			audio.lastBadHtml = resultHTML;
		}
	}
}
