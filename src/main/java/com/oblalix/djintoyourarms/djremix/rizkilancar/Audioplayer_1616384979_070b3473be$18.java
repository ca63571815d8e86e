package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * Shows dialog 2 with only the item's name and path. Artist, album, genre and comment stay empty
 * strings.
 */
final class Audioplayer_1616384979_070b3473be$18
  implements Runnable
{
  final AudioItem  item;
  final Audioplayer_1616384979_070b3473be outer;
  
  Audioplayer_1616384979_070b3473be$18(Audioplayer_1616384979_070b3473be activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audioplayer_1616384979_070b3473be.access$5300(outer);
    Audioplayer_1616384979_070b3473be.access$5500(outer);
    outer.infoName = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoPath = item.url;
    Audioplayer_1616384979_070b3473be.access$5100(outer);
    outer.infoDialogShown = true;
    outer.showDialog(2);
  }
}
