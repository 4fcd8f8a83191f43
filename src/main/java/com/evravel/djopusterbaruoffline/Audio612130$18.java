package com.evravel.djopusterbaruoffline;

final class Audio612130$18 implements Runnable {
   final Audio612130 outer;
   final AudioItem item;

   Audio612130$18(Audio612130 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This matches the path with no metadata: only title and description come from the item.
      // Here the refresh animation starts before the fields are set.
      this.outer.removeDialog(3);
      this.outer.stopBlinking();
      this.outer.startRefreshAnimation();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.updatePlaybackUi();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
