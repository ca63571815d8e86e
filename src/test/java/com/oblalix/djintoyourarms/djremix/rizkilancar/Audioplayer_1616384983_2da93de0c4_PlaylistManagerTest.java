/*
 * Points the shared playlist-manager tests at Audioplayer_1616384983_2da93de0c4_PlaylistManager
 * under Robolectric. Every hook forwards to one static method of that manager. Here the current
 * playlist is reached through getLoadedPlaylist and setLoadedPlaylist, and the stored status
 * through readStatus.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1616384983_2da93de0c4_PlaylistManagerTest extends PlaylistManagerTestBase {

    @Override
    Class<? extends IntentService> managerClass() {
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal key prefix: the base tests build extra names from it and read the broadcast
        // extras under it. A mismatch with the manager's keys makes the requests' extras go
        // unseen.
        return "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.";
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616384983_2da93de0c4_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistStatus storedStatus(ContextWrapper context) {
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.readStatus(context);
    }

    @Override
    boolean isLoadingOrExpanding(ContextWrapper context) {
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.isLoadingOrExpanding(context);
    }

    @Override
    boolean isSavingOrExpanding(ContextWrapper context) {
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.isSavingOrExpanding(context);
    }

    @Override
    Intent loadIntent(Context context, String filename) {
        // The manager builds this load intent itself. The base class builds the other actions from
        // actionPrefix() and extraPrefix().
        return Audioplayer_1616384983_2da93de0c4_PlaylistManager.loadIntent(context, filename);
    }
}
