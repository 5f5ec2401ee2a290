/*
 * Forwards metadata-task results for one AudioItem to its Audio26537 owner: metadata goes to
 * showTrackInfoAndDialog, and the HTML text for errors -3 and -1 is kept in lastErrorHtml.
 */
package com.fenvenix.lbrfcse.app035;

final class Audio26537_TrackCallback implements HttpMetadataTask.TrackListener {
   final Audio26537 owner;
   final AudioItem item;
   
   Audio26537_TrackCallback(Audio26537 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(TrackData metadata) {
      this.owner.showTrackInfoAndDialog(this.item, metadata);
   }
   
   @Override
   public final void onHtmlError(String htmlText, int error) {
      if (error == -3 || error == -1) {
         this.owner.lastErrorHtml = htmlText;
      }
   }
}
