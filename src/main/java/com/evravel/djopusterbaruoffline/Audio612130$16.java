package com.evravel.djopusterbaruoffline;

final class Audio612130$16 implements ShoutcastStatsTask.TrackListener {
   final Audio612130 outer;
   final AudioItem item;

   Audio612130$16(Audio612130 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastStats stats) {
      this.outer.showTrackInfoDialog(this.item, stats);
   }

   @Override
   public final void onStatusChanged(String html, int status) {
      // Only statuses -3 and -1 store the HTML in lastBadHtml. Any other status leaves it
      // unchanged.
      if (status == -3 || status == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
