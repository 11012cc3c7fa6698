/*
 * Records microphone audio as AMR files into one directory through a process-wide instance.
 * prepareAudio creates a uniquely named file and starts recording, after which getVoiceLevel
 * samples loudness. release stops and keeps the file, while cancel stops and deletes it. The
 * prepared flag makes level reads return 1 outside an active recording.
 */
package com.lanvelin.reservecar.util;

import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

/**
 * 录音（单例）：prepareAudio 开始录到 dir 下的新文件，准备好后回调 onPrepared
 */
public class AudioRecorder {

	public interface AudioPrepareListener {
		void onPrepared();
	}

	private static AudioRecorder instance;

	private final String dir;
	private MediaRecorder recorder;
	private String currentFilePath;
	private boolean prepared;
	private AudioPrepareListener prepareListener;

	private AudioRecorder(String dir) {
		this.dir = dir;
	}

	/**
	 * The dir argument matters only on the first call; later calls return the existing instance
	 * with its original directory.
	 */
	public static synchronized AudioRecorder getInstance(String dir) {
		if (instance == null) {
			instance = new AudioRecorder(dir);
		}
		return instance;
	}

	public void setOnAudioPrepareListener(AudioPrepareListener listener) {
		this.prepareListener = listener;
	}

	public void prepareAudio() {
		try {
			prepared = false;
			File folder = new File(dir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, UUID.randomUUID().toString() + ".amr");
			// The path is set before preparing, so cancel can still delete the file if setup fails
			// partway.
			currentFilePath = file.getAbsolutePath();

			recorder = new MediaRecorder();
			recorder.setOutputFile(currentFilePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();
			prepared = true;
			if (prepareListener != null) {
				prepareListener.onPrepared();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 当前音量等级 1..maxLevel（未在录音时为 1） */
	public int getVoiceLevel(int maxLevel) {
		if (prepared) {
			try {
				// getMaxAmplitude 取值 1-32767
				return maxLevel * recorder.getMaxAmplitude() / 32768 + 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 1;
	}

	/** 停止录音，保留文件 */
	public void release() {
		if (recorder != null) {
			try {
				// stop can throw a RuntimeException, for example right after start; it is caught
				// so the recorder is still released.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		prepared = false;
	}

	/** 停止录音并删除文件 */
	public void cancel() {
		release();
		if (currentFilePath != null) {
			new File(currentFilePath).delete();
			currentFilePath = null;
		}
	}

	public String getCurrentFilePath() {
		return currentFilePath;
	}
}
