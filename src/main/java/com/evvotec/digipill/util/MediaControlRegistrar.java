package com.evvotec.digipill.util;

import android.media.AudioManager;

/**
 * Hands a MediaControlClient's remote control client to the audio manager, and takes it back.
 */
public class MediaControlRegistrar {

    public static void registerRemoteControlClient(AudioManager audioManager, MediaControlClient client) {
        audioManager.registerRemoteControlClient(client.getRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, MediaControlClient client) {
        audioManager.unregisterRemoteControlClient(client.getRemoteControlClient());
    }
}
