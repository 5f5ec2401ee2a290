/*
 * Shows the track-info dialog for one AudioItem without fetched details. It dismisses the progress
 * dialog and restarts the progress timer, sets the title and description from the item, clears the
 * other info fields and marks the info as showing.
 */
package com.fenvenix.lbrfcse.app035;

final class Audio26537_TrackLoadRunnable implements Runnable {
   final Audio26537 owner;
   final AudioItem item;
   
   Audio26537_TrackLoadRunnable(Audio26537 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this.owner.removeDialog(Audio26537.DIALOG_GETTING_TRACK_INFO);
      this.owner.cancelProgressTimer();
      this.owner.startProgressTimer();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoStrings();
      this.owner.trackInfoShowing = true;
      this.owner.showDialog(Audio26537.DIALOG_TRACK_INFO);
   }
}
