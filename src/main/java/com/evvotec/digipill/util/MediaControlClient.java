package com.evvotec.digipill.util;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's and remote controls' view of the player: a RemoteControlClient whose media
 * button intent is the given one.
 */
public class MediaControlClient {
    private final RemoteControlClient client;

    public MediaControlClient(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    RemoteControlClient getRemoteControlClient() {
        return client;
    }

    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public MediaControlEditor editMetadata(boolean startEmpty) {
        return new MediaControlEditor(client.editMetadata(startEmpty));
    }

    /**
     * Stages the playing pill's title, length and artwork until apply.
     */
    public class MediaControlEditor {
        private final RemoteControlClient.MetadataEditor editor;

        private MediaControlEditor(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MediaControlEditor putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MediaControlEditor putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MediaControlEditor putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
