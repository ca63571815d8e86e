/*
 * Runs the PlaylistManagerTestBase tests against Audioplayer_1616384974_f2aabf8b96_PlaylistManager
 * under Robolectric. Each override forwards to one static member of that manager, so the base
 * tests reach its current playlist, its stored status and its load intent only through these
 * hooks.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1616384974_f2aabf8b96_PlaylistManagerTest extends PlaylistManagerTestBase {

    @Override
    Class<? extends IntentService> managerClass() {
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // This is a literal rather than a value taken from the manager. The base class appends
        // names such as FILENAME or STATUS to it, so it must match the extra keys that the manager
        // reads and writes.
        return "com.oblalix.djintoyourarms.djremix.rizkilancar.PlaylistManager.extra.";
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616384974_f2aabf8b96_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus storedStatus(ContextWrapper context) {
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.getStatus(context);
    }

    @Override
    boolean isLoadingOrExpanding(ContextWrapper context) {
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.isLoadingOrExpanding(context);
    }

    @Override
    boolean isSavingOrExpanding(ContextWrapper context) {
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.isSavingOrExpanding(context);
    }

    @Override
    Intent loadIntent(Context context, String filename) {
        // The load tests use the manager's own builder here. The base class assembles every other
        // request by hand from the two prefixes.
        return Audioplayer_1616384974_f2aabf8b96_PlaylistManager.buildLoadIntent(context, filename);
    }
}
