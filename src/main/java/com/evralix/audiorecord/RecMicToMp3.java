/*
 * Records the microphone and encodes it to a mono MP3 file as it goes. The worker thread started
 * by start() owns the AudioRecord, the encoder state and the output stream, and releases all of
 * them before it reports. Only mIsRecording is shared with the caller's thread: the worker sets it
 * once recording has begun, and stop() clears it to end the loop. Each pass reads PCM, widens it
 * for LAME and writes the encoded bytes straight away. After the loop, the encoder is flushed so
 * that the last frames reach the file before it is closed.
 */
package com.evralix.audiorecord;

import java.io.FileOutputStream;
import java.io.IOException;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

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

    /**
     * The MP3 is constant bit rate, so one second of audio always takes 16000 bits, which is 2000
     * bytes.
     */
    private static final int BIT_RATE_KBPS = 16;
    private static final int QUALITY_MIDDLE = 5;

    private final String mFilePath;
    private final int mSampleRate;
    /**
     * Volatile because stop() writes it on the caller's thread while the worker's loop reads it.
     */
    private volatile boolean mIsRecording = false;
    /**
     * May stay null; sendMessage then drops every notification.
     */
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
                Lame lame = new Lame();
                LameGlobalFlags flags = newEncoder(lame);
                // bufferSize counts bytes and each short takes two, so a read takes half the
                // record buffer. For example, at 8000 Hz the buffer is at least 16000 bytes, pcm
                // holds 4000 samples (half a second), and mp3 holds 4000 * 5 / 4 + 7200 = 12200
                // bytes.
                short[] pcm = new short[bufferSize / 4];
                int[] samples = new int[pcm.length];
                // LAME's worst case: 1.25 bytes a sample plus 7200.
                byte[] mp3 = new byte[pcm.length * 5 / 4 + 7200];
                // Stays MSG_REC_STOPPED unless a read or file error replaces it.
                int result = MSG_REC_STOPPED;
                try {
                    FileOutputStream output = new FileOutputStream(mFilePath);
                    try {
                        audioRecord.startRecording();
                        // Set only after startRecording, so isRecording() is false while the
                        // device and file are still being opened.
                        mIsRecording = true;
                        sendMessage(MSG_REC_STARTED);
                        while (mIsRecording) {
                            int read = audioRecord.read(pcm, 0, pcm.length);
                            // A negative count is an AudioRecord error code. The loop ends, but
                            // the flush below still runs, so the file keeps what was encoded up to
                            // that point.
                            if (read < 0) {
                                result = MSG_ERROR_AUDIO_RECORD;
                                break;
                            }
                            // LAME takes full-scale 32-bit samples; mono passes the same channel twice.
                            for (int i = 0; i < read; i++) {
                                // Puts the 16-bit value in the top half of the int, so -1 becomes
                                // -65536 and 32767 becomes 2147418112.
                                samples[i] = pcm[i] << 16;
                            }
                            // Each call returns the number of bytes it produced, which can be 0
                            // while LAME is still filling a frame.
                            output.write(mp3, 0, lame.lame_encode_buffer_int(flags, samples, samples, read, mp3, 0, mp3.length));
                        }
                        // Emits the frames LAME still holds; without it the end of the recording
                        // would be missing from the file.
                        output.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
                    } finally {
                        // The stream is closed even when writing throws; the exception then
                        // reaches the catch below.
                        output.close();
                    }
                } catch (IOException e) {
                    result = MSG_ERROR_WRITE_FILE;
                }
                // Clears the flag on the error paths too, so isRecording() turns false before the
                // handler hears the result.
                mIsRecording = false;
                audioRecord.stop();
                audioRecord.release();
                lame.lame_close(flags);
                // The result is sent only after the recorder and encoder are released, so a
                // handler may start a new recording straight away.
                sendMessage(result);
            }
        }.start();
    }

    /**
     * Wires jump3r's encoder modules as its LameEncoder does, without LameEncoder itself, whose
     * javax.sound.sampled formats Android lacks: mono, mSampleRate, BIT_RATE_KBPS CBR.
     */
    private LameGlobalFlags newEncoder(Lame lame) {
        GainAnalysis gain = new GainAnalysis();
        BitStream bits = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpg = new MPGLib(); // decodes only, which the encoder is not asked to do
        lame.setModules(gain, bits, presets, quantizePvt, quantize, vbrTag, version, id3, mpg);
        bits.setModules(gain, mpg, version, vbrTag);
        id3.setModules(bits, version);
        presets.setModules(lame);
        quantize.setModules(bits, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bits);
        takehiro.setModules(quantizePvt);
        vbrTag.setModules(lame, bits, version);
        // All module links above are set before lame_init, so the encoder is complete before any
        // flags exist.
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = mSampleRate;
        flags.mode = MPEGMode.MONO;
        flags.brate = BIT_RATE_KBPS;
        flags.quality = QUALITY_MIDDLE;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        // lame_init_params works from the fields set above, so every setting has to be made before
        // this call.
        lame.lame_init_params(flags);
        return flags;
    }

    private void sendMessage(int what) {
        // The message is posted to the handler's own thread, not run on the worker.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
