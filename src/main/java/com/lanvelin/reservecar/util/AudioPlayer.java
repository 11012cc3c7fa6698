/*
 * Plays one audio file at a time through a single shared MediaPlayer. Each play call resets the
 * existing player, which stops any current playback, then prepares the new source asynchronously
 * and starts it once prepared.
 */
package com.lanvelin.reservecar.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

/**
 * 语音播放：同一时间只播放一段，新的播放会停止前一段
 */
public class AudioPlayer {

	private static MediaPlayer mediaPlayer;

	public static synchronized void play(String path, OnCompletionListener completionListener) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.reset();
		}
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
