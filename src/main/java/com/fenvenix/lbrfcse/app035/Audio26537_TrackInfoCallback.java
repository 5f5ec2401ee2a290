/*
 * Fills the owner's track-info fields when track info for one AudioItem arrives, then shows the
 * track-info dialog in place of the progress dialog. Title and description always come from the
 * item. Artist, album and year come from trackInfo, or become empty strings when it is null, and
 * the Shoutcast field is always cleared.
 */
package com.fenvenix.lbrfcse.app035;

final class Audio26537_TrackInfoCallback implements TrackInfoListener {
   final Audio26537 owner;
   final AudioItem item;
   
   Audio26537_TrackInfoCallback(Audio26537 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(Audio26537.DIALOG_GETTING_TRACK_INFO);
      this.owner.cancelProgressTimer();
      this.owner.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoStrings();
      // Set before showDialog(Audio26537.DIALOG_TRACK_INFO), which reads these fields.
      this.owner.trackInfoShowing = true;
      this.owner.startProgressTimer();
      this.owner.showDialog(Audio26537.DIALOG_TRACK_INFO);
   }
}
