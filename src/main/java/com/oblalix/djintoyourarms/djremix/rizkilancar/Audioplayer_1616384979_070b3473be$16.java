package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * Listener bound to one AudioItem, so the fetched data reaches the activity with the item it was
 * requested for.
 */
final class Audioplayer_1616384979_070b3473be$16
  implements TrackFetcher.TrackCallback
{
  final AudioItem  item;
  final Audioplayer_1616384979_070b3473be outer;
  
  Audioplayer_1616384979_070b3473be$16(Audioplayer_1616384979_070b3473be activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Audioplayer_1616384979_070b3473be.access$3300(outer, item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in trackInfoError. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      outer.trackInfoError = message;
    }
  }
}
