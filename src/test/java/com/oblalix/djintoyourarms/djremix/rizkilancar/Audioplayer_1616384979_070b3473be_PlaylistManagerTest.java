/*
 * Binds the shared playlist-manager tests to Audioplayer_1616384979_070b3473be_PlaylistManager,
 * run under Robolectric. Each hook passes straight through to a static member of that manager: the
 * base tests get and set its current playlist with them, read its stored status and build its load
 * intents.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1616384979_070b3473be_PlaylistManagerTest extends PlaylistManagerTestBase {

    @Override
    Class<? extends IntentService> managerClass() {
        return Audioplayer_1616384979_070b3473be_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1616384979_070b3473be_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A fixed string that the base class extends into extra keys, e.g. this prefix plus
        // "MAX_AGE_MILLISECS". The broadcasts' STATUS and PLAYLIST_ID extras are also read under
        // it, so it has to equal the manager's own key prefix.
        return "com.oblalix.djintoyourarms.djremix.exampleuser.PlaylistManager.extra.";
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1616384979_070b3473be_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616384979_070b3473be_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus storedStatus(ContextWrapper context) {
        return Audioplayer_1616384979_070b3473be_PlaylistManager.readStatus(context);
    }

    @Override
    boolean isLoadingOrExpanding(ContextWrapper context) {
        return Audioplayer_1616384979_070b3473be_PlaylistManager.isLoadingOrExpanding(context);
    }

    @Override
    boolean isSavingOrExpanding(ContextWrapper context) {
        return Audioplayer_1616384979_070b3473be_PlaylistManager.isSavingOrExpanding(context);
    }

    @Override
    Intent loadIntent(Context context, String filename) {
        // Load requests come from the manager's createLoadIntent, while SAVE, EXPAND and CANCEL
        // are put together by the base class.
        return Audioplayer_1616384979_070b3473be_PlaylistManager.createLoadIntent(context, filename);
    }
}
