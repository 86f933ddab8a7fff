package com.fennorex.christophermartin.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (extra.KEY, extra.PATH) as downloaded and persistent in the cache
 * file it belongs to, extra.AUDIO_CACHE_FILENAME: the cache registered under that name, else the
 * one read from that file.  Then broadcasts SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.player.music.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so it must come to the foreground.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cache.load(file);
            }
            // the partial path is the file's name in the cache directory
            cache.setPath(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            cache.setPersistent(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.example.player.music.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
