/*
 * Wraps one MediaPlayer behind a lazily created singleton, so the app plays one raw sound resource
 * at a time. playRawResource resets that player, then loads, prepares and starts the new resource,
 * cutting off any sound still playing. The other methods pause, stop or query the same player.
 * Position and duration read 0 whenever nothing is playing.
 */
package com.elriza.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class SoundPlayer {
    private static volatile SoundPlayer instance;
    private MediaPlayer player;

    private SoundPlayer() {
        player = new MediaPlayer();
    }

    /**
     * Double-checked locking. The volatile field makes sure another thread sees a fully
     * constructed instance once the field is non-null.
     */
    public static SoundPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer();
                }
            }
        }
        return instance;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (player != null) {
            player.setOnCompletionListener(listener);
        }
    }

    public void playRawResource(Context context, int resId) {
        if (player == null) {
            instance = new SoundPlayer();
        }
        try {
            // reset puts the player back in the idle state so setDataSource can be called again,
            // whatever state the previous sound left it in.
            player.reset();
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            player.setDataSource(afd.getFileDescriptor(),  afd.getStartOffset(), afd.getLength());
            // prepare is synchronous, so the calling thread waits while the resource loads. Any
            // failure is only printed, and the call returns without playing.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace(); // 记录日志或根据需要处理异常
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public int getPosition() {
        // This also reads 0 while paused, because isPlaying is false then.
        return player != null && player.isPlaying() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && player.isPlaying() ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }
}
