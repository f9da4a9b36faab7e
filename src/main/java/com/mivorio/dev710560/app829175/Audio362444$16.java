/*
 * Receives the outcome of a track-info load for one AudioItem on behalf of an Audio362444: a
 * result goes to Audio362444.applyTrackResult, and an error message is kept only for data-source
 * and read errors.
 */
package com.mivorio.dev710560.app829175;

final class Audio362444$16
        implements TrackInfoLoader.AudioLoadListener {

   Audio362444$16(Audio362444 audio362444, AudioItem audioitem) {
      audio = audio362444;
      item = audioitem;
   }

   @Override
   public final void onError(String errorMsg, int errorCode) {
      // Any other error code is dropped without touching errorMessage.
      switch (errorCode) {
         default:
            break;

         case TrackInfoLoader.ERROR_DATA_SOURCE:
         case TrackInfoLoader.ERROR_READ:
            audio.errorMessage = errorMsg;
            break;
      }
   }

   @Override
   public final void onResult(TrackResult trackresult) {
      Audio362444.applyTrackResult(audio, item, trackresult);
   }

   final Audio362444 audio;
   final AudioItem item;
}
