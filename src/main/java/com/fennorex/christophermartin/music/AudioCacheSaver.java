/*
 * Saves one registered cache to the app's private file named by the intent and reports the result
 * by local broadcast, running in the foreground while it works. The static startForeground helper
 * is shared with AudioCacheUpdater, so both services use the same notification id on
 * AudioCacheService's channel.
 */
package com.fennorex.christophermartin.music;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under extra.FILENAME (see AudioCacheService.registerCache) to the
 * app's private file of that name, then broadcasts SAVED, or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.player.music.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it must come to the foreground.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification carries only the system sync icon, with no title or text, and every caller
     * posts it under the same id.
     */
    static void startForeground(final Service service) {
        final Notification notification = new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String key = intent.getStringExtra(EXTRA_FILENAME);
        // The file name also serves as the registry key. A null result gives ERROR, and nothing is
        // written.
        final AudioCacheMap cache = AudioCacheService.findCache(key);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(key));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.example.player.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
