package com.evralix.audiorecord;

import java.io.FileOutputStream;
import java.io.IOException;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone as mono MP3 into a file. start() records on a worker thread until
 * stop(); the handler hears MSG_REC_STARTED, then MSG_REC_STOPPED once the file is complete, or
 * an error code.
 */
public class RecMicToMp3 {

    private static final int MSG_REC_STARTED = 0;
    private static final int MSG_REC_STOPPED = 1;
    private static final int MSG_ERROR_AUDIO_RECORD = 2;
    private static final int MSG_ERROR_WRITE_FILE = 3;

    private static final int BIT_RATE_KBPS = 16;

    private final String mFilePath;
    private final int mSampleRate;
    private volatile boolean mIsRecording = false;
    private Handler mHandler;

    public RecMicToMp3(String filePath, int sampleRate) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
    }

    public void setHandle(Handler handler) {
        mHandler = handler;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /** Ends the recording; the worker thread then finishes the file. */
    public void stop() {
        mIsRecording = false;
    }

    public void start() {
        new Thread() {
            @Override
            public void run() {
                // One second of 16-bit samples, or more if the device needs it.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), mSampleRate * 2);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    sendMessage(MSG_ERROR_AUDIO_RECORD);
                    return;
                }
                // AudioRecord gives signed 16-bit little-endian PCM.
                LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false),
                        BIT_RATE_KBPS, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
                byte[] pcm = new byte[bufferSize / 2];
                // LAME's worst case: 1.25 bytes a sample plus 7200.
                byte[] mp3 = new byte[pcm.length / 2 * 5 / 4 + 7200];
                int result = MSG_REC_STOPPED;
                try {
                    FileOutputStream output = new FileOutputStream(mFilePath);
                    try {
                        audioRecord.startRecording();
                        mIsRecording = true;
                        sendMessage(MSG_REC_STARTED);
                        while (mIsRecording) {
                            int read = audioRecord.read(pcm, 0, pcm.length);
                            if (read < 0) {
                                result = MSG_ERROR_AUDIO_RECORD;
                                break;
                            }
                            output.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                        }
                        output.write(mp3, 0, encoder.encodeFinish(mp3));
                    } finally {
                        output.close();
                    }
                } catch (IOException e) {
                    result = MSG_ERROR_WRITE_FILE;
                }
                mIsRecording = false;
                audioRecord.stop();
                audioRecord.release();
                encoder.close();
                sendMessage(result);
            }
        }.start();
    }

    private void sendMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
