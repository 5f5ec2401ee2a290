/*
 * Closes the owner screen's getting-track-info dialog and shows a long toast saying track info
 * could not be read.
 */
package com.fenvenix.lbrfcse.app035;

import android.widget.Toast;

final class Audio26537_TrackErrorRunnable implements Runnable {
   final Audio26537 owner;
   
   Audio26537_TrackErrorRunnable(Audio26537 owner) {
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      // removeDialog drops the dialog, so the next showDialog builds it anew.
      this.owner.removeDialog(Audio26537.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
