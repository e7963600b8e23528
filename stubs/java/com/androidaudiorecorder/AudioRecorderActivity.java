/*
 * Stand-in for adrielcafe's AndroidAudioRecorder in the variant the code uses (under
 * com.androidaudiorecorder), which no registry here serves: the recording screen. The microphone
 * is the device's: it is read through AudioRecord (16-bit mono PCM, 44.1 kHz) into a WAV file at
 * the given path, replacing or adding to what the file holds. One button records and stops;
 * "Done" stops and returns the path (RESULT_OK, "filePath" extra, with the geo path and action
 * type given); Back returns nothing.
 */
package com.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecorderActivity extends Activity {

    private static final int SAMPLE_RATE = 44100;

    private String filePath;
    private Button recordButton;
    private volatile boolean recording;
    /** Whether the next recording replaces what the file holds, rather than adding to it. */
    private boolean replace;
    private Thread recorderThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        filePath = intent.getStringExtra(AndroidAudioRecorder.EXTRA_FILE_PATH);
        if (filePath == null) {
            filePath = new File(getCacheDir(), "recorded_audio.wav").getPath();
        }
        replace = intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_NEW_RECORDING, true);
        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        recordButton = new Button(this);
        recordButton.setText("Record");
        recordButton.setOnClickListener(v -> {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        root.addView(recordButton);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            stopRecording();
            setResult(RESULT_OK, new Intent()
                    .putExtra(AndroidAudioRecorder.EXTRA_FILE_PATH, filePath)
                    .putExtra(AndroidAudioRecorder.EXTRA_GEO_PATH, intent.getStringExtra(AndroidAudioRecorder.EXTRA_GEO_PATH))
                    .putExtra(AndroidAudioRecorder.EXTRA_ACTION_TYPE, intent.getIntExtra(AndroidAudioRecorder.EXTRA_ACTION_TYPE, 0)));
            finish();
        });
        root.addView(done);
        setContentView(root);
        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_AUTO_START, false)) {
            startRecording();
        }
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private void startRecording() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            // No microphone, or no permission for it: nothing is recorded.
            return;
        }
        recording = true;
        recordButton.setText("Stop");
        recorderThread = new Thread(() -> writeWav(audioRecord, bufferSize));
        recorderThread.start();
    }

    private void stopRecording() {
        recording = false;
        if (recorderThread != null) {
            try {
                recorderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorderThread = null;
        }
        if (recordButton != null) {
            recordButton.setText("Record");
        }
    }

    /** Appends what the microphone gives to the file until stopped, then writes the WAV header. */
    private void writeWav(AudioRecord audioRecord, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            if (replace) {
                file.setLength(0);
                replace = false;
            }
            long dataSize = Math.max(0, file.length() - 44);
            file.seek(44 + dataSize);
            long start = System.nanoTime(), written = 0;
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                file.write(buffer, 0, read);
                dataSize += read;
                written += read;
                // Never faster than the sound comes, whatever the source hands over at once.
                long ahead = written * 1000 / (SAMPLE_RATE * 2) - (System.nanoTime() - start) / 1000000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
            file.seek(0);
            file.write(wavHeader(dataSize));
        } catch (IOException | InterruptedException e) {
            // The recording stops where it failed.
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    private static byte[] wavHeader(long dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, (int) (36 + dataSize));
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = 2; // bytes per sample frame
        h[34] = 16; // bits per sample
        put(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void put(byte[] h, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            h[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int value) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (value >> (8 * i));
        }
    }
}
