package com.evravel.djopusterbaruoffline;

final class Audio612130$17 implements TrackMetadataListener {
   final Audio612130 outer;
   final AudioItem item;

   Audio612130$17(Audio612130 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      // Dialog 3 is removed first, then every track field is assigned before showDialog(2) is
      // called.
      this.outer.removeDialog(3);
      this.outer.stopBlinking();
      this.outer.trackTitle = this.item.title;
      // Without metadata, artist, album and year become empty strings.
      if (metadata != null) {
         this.outer.trackArtist = metadata.artist;
         this.outer.trackAlbum = metadata.album;
         this.outer.trackYear = metadata.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      // The Shoutcast field is always cleared here.
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.updatePlaybackUi();
      this.outer.showingTrackInfo = true;
      this.outer.startRefreshAnimation();
      this.outer.showDialog(2);
   }
}
