/*
 * Hold-to-record voice button. A long press asks the AudioRecorder to prepare, and its prepared
 * callback, routed through a main-thread Handler, opens the recording dialog, sets recording and
 * starts a background timer. The timer adds 0.1 s every 100 ms and posts volume messages that the
 * handler turns into dialog level updates. Touch events move the button between normal, recording
 * and want-cancel states: dragging outside shows the cancel prompt, and releasing either reports
 * the file to the RecordFinishListener, discards it, or shows a too-short notice. resetState
 * clears the flags and timer count after each release or cancel, which also ends the timer loop.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.util.AudioDialog;
import com.lanvelin.reservecar.util.AudioRecorder;

/**
 * 录音按钮
 */
public class AudioRecorderButton extends Button {
    /**
     * These three values select the background, text and dialog view that changeState applies.
     */
    private static final int STATE_NORMAL = 1;//正常状态
    private static final int STATE_RECORDING = 2;//录音
    private static final int STATE_WANT_CANCEL = 3;//取消发送

    private static final int MSG_AUDIO_PREPARED = 0X110;//录音准备完成
    private static final int MSG_VOICE_CHANGED = 0X111;//音量变化
    private static final int MSG_DIALOG_DISMISS = 0X112;//关闭对话框

    private int state = STATE_NORMAL;//当前状态
    private boolean longPressed;//是否长按
    private boolean recording = false;//是否正在录音
    private AudioDialog audioDialog;
    private AudioRecorder recorder;
    /**
     * Incremented by the timer thread and read on the UI thread at release; summing 0.1 steps as a
     * float gives only an approximate duration.
     */
    private float recordSeconds;
    private RecordFinishListener finishListener;

    /**
     * Loops while recording is true; once resetState sets it false, the loop ends after at most
     * one more 100 ms sleep.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            while(recording) {
                try {
                    Thread.sleep(100);
                    recordSeconds += 0.1f;
                    handler.sendEmptyMessage(MSG_VOICE_CHANGED);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Bound to the thread that constructs the view, so the recorder callback and the timer thread
     * reach the dialog through this handler, not directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
                case MSG_VOICE_CHANGED:
                    audioDialog.updateVoiceLevel(recorder.getVoiceLevel(7));
                    break;
                case MSG_DIALOG_DISMISS:
                    audioDialog.dismissDialog();
                    break;
                case MSG_AUDIO_PREPARED:
                    audioDialog.showRecordingDialog();
                    // recording becomes true only here, after preparation, so a release before
                    // this point counts as too short.
                    recording = true;
                    new Thread(timerRunnable).start();
                    break;
                default:
                    break;
            }

            super.handleMessage(message);
        }
    };

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioDialog = new AudioDialog(context);
        String dir = Environment.getExternalStorageDirectory() + "/DIDA/reservecar/record";
        recorder = AudioRecorder.getInstance(dir);
        recorder.setOnAudioPrepareListener(new AudioRecorder.AudioPrepareListener() {
            @Override
            public void onPrepared() {
                handler.sendEmptyMessage(MSG_AUDIO_PREPARED);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed = true;
                recorder.prepareAudio();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    /**
     * 录音完成后的回调函数
     */
    public void setAudioFinishRecorderListener(RecordFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // A touch down only changes the button's look; changeState shows the dialog's
                // recording view only once recording has already started.
                changeState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves before the recorder is prepared are ignored, so the cancel prompt can
                // appear only during an active recording.
                if(recording) {
                    if(isOutside(x, y)) {
                        changeState(STATE_WANT_CANCEL);
                    }
                    else {
                        changeState(STATE_RECORDING);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // A plain tap never started the recorder, so only the state is reset.
                if(!longPressed) {
                    resetState();
                    return super.onTouchEvent(event);
                }

                // Example: released after five timer ticks, recordSeconds is about 0.5, below 0.6,
                // so the recording is cancelled and the too-short notice closes 1000 ms later.
                if(!recording || recordSeconds < 0.6f) {
                    audioDialog.showTooShort();
                    recorder.cancel();
                    handler.sendEmptyMessageDelayed(MSG_DIALOG_DISMISS, 1000);
                }
                else {
                    // Releasing in the recording state releases the recorder first, then reports
                    // the duration and the recorder's current file path.
                    if(state == STATE_RECORDING) {
                       audioDialog.dismissDialog();
                       recorder.release();
                       if(finishListener != null) {
                           finishListener.onRecordFinished(recordSeconds, recorder.getCurrentFilePath());
                       }
                    }
                    else if(state == STATE_WANT_CANCEL) {
                        audioDialog.dismissDialog();
                        recorder.cancel();
                    }
                }
                resetState();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards any recording and closes the dialog.
                if(longPressed) {
                    recorder.cancel();
                    if(recording) {
                        audioDialog.dismissDialog();
                    }
                }
                resetState();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void resetState() {
        recording = false;
        recordSeconds = 0;
        longPressed = false;
        changeState(STATE_NORMAL);
    }

    /**
     * 判断按钮是否超过范围
     */
    private boolean isOutside(int x, int y) {
        // Allows 50 px of slack above and below the button but none at the sides. Example: on a
        // 100-px-high button, y = 140 still counts as inside and y = 160 as outside.
        if(x < 0 || x > getWidth() || y < 0 - 50 || y > getHeight()+ 50) {
            return true;
        }
        return false;
    }

    private void changeState(int state) {
        // Calls with the current state do nothing, so a stream of ACTION_MOVE events does not
        // reapply the background and text each time.
        if(this.state != state) {
            this.state = state;

            switch(state) {
                case STATE_NORMAL:
                    setBackgroundResource(R.drawable.btn_recorder_normal);
                    setText(R.string.str_recorder_normal);
                    break;
                case STATE_RECORDING:
                    setBackgroundResource(R.drawable.btn_recorder_recording);
                    setText(R.string.str_recorder_recording);
                    if(recording) {
                        audioDialog.showRecording();
                    }
                    break;
                case STATE_WANT_CANCEL:
                    setBackgroundResource(R.drawable.btn_recorder_recording);
                    setText(R.string.str_recorder_want_cancel);
                    audioDialog.showWantToCancel();
                    break;
                default:
                    break;
            }
        }
    }

    public interface RecordFinishListener {
        void onRecordFinished(float seconds, String filePath);
    }
}
