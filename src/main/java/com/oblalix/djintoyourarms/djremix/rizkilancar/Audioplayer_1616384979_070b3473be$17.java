package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * Fills the info fields for one item and shows dialog 2 after dialog 3 is removed.
 */
final class Audioplayer_1616384979_070b3473be$17
  implements InfoCallback
{
  final AudioItem  item;
  final Audioplayer_1616384979_070b3473be outer;
  
  Audioplayer_1616384979_070b3473be$17(Audioplayer_1616384979_070b3473be activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    Audioplayer_1616384979_070b3473be.access$5300(outer);
    outer.infoName = item.title;
    // A null info leaves artist, album and genre as empty strings, never null. Name and path
    // always come from the item.
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoGenre = info.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoPath = item.url;
    Audioplayer_1616384979_070b3473be.access$5100(outer);
    // The flag is set before showDialog(2) is called.
    outer.infoDialogShown = true;
    Audioplayer_1616384979_070b3473be.access$5500(outer);
    outer.showDialog(2);
  }
}
