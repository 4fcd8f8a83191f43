package com.evravel.djopusterbaruoffline;

import android.widget.Toast;

final class Audio612130$19 implements Runnable {
   final Audio612130 outer;

   Audio612130$19(Audio612130 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is closed, then a toast shows. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
