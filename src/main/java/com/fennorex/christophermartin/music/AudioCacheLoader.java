package com.fennorex.christophermartin.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file extra.FILENAME into a new AudioCacheMap, registers it under
 * that name (AudioCacheService.registerCache) and broadcasts LOADED, or FILE_NOT_FOUND or ERROR,
 * with the file name and extra.MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.player.music.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.player.music.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String key = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result = "ERROR";
        try {
            cache.load(getFileStreamPath(key));
            AudioCacheService.registerCache(key, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.example.player.music.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, key);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
