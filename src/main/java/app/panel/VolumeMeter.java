/*
 * Measures left and right input peaks on a background thread. startCapture starts run, which opens
 * a 44.1 kHz, 16-bit, signed, big-endian stereo capture line and reads block after block, storing
 * peaks scaled to 0 to 1023 for the getters. stopCapture clears capturing and closes the line,
 * which ends the loop. run then clears thread, so a later start creates a new thread.
 */
package app.panel;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import hal8999.util.Log;

/**
 * マイク入力の左右の音量レベルを測定します．
 *
 */
public final class VolumeMeter
       implements Runnable {

    private volatile TargetDataLine line;
    private volatile boolean capturing;
    private int sampleRate = 44100;

    private int leftLevel;
    private int rightLevel;

    private Thread thread;


    public VolumeMeter(int mixerIndex) {}

    public final void startCapture() {
        capturing = true;
        // A thread starts only when none exists, so repeated calls share one reader.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stopCapture(boolean force) {
        capturing = false;
        if (line != null) {
            line.stop();
            line.close();
        }
    }

    public final int getLeftLevel() {
        return leftLevel;
    }

    public final int getRightLevel() {
        return rightLevel;
    }

    @Override
    public final void run() {
        Log.info("Volume Capture", "start");

        try {
            AudioFormat format
                    = new AudioFormat(sampleRate, 16, 2, true, true);
            line = (TargetDataLine) AudioSystem.getLine(
                    new DataLine.Info(TargetDataLine.class, format));
            // Requests 20 ms, 44100 * 20 / 1000 = 882 bytes; the line may choose another size, so
            // the buffer follows getBufferSize.
            int bufferSize = (sampleRate * 20 / 1000);
            line.open(format, bufferSize);
            byte[] buffer = new byte[bufferSize = line.getBufferSize()];

            line.start();

            int l, r;
            int v;
            int read, end;

            for (;;) {
                if (!line.isOpen() || !capturing) {
                    break;
                }

                read = line.read(buffer, 0, bufferSize);
                if (read <= 0) {
                    continue;
                }

                l = 0;
                r = 0;

                // 末尾の最大 256 バイト分から左右のピークを求める
                end = read - (read < 256 ? read : 256);
                // Frames are 4 bytes (left high, left low, right high, right low), scanned
                // backwards from the last byte; with read 882, end is 626 and 64 frames are
                // checked.
                for (int pos = read - 1; pos > end; pos -= 4) {
                    v = (buffer[pos - 3] << 8) | (buffer[pos - 2] & 0xff);
                    if (v < 0) {
                        // ~v maps -1 to 0 and -32768 to 32767, keeping magnitudes in 0 to 32767.
                        v = ~v;
                    }
                    if (v > l) {
                        l = v;
                    }
                    v = (buffer[pos - 1] << 8) | (buffer[pos] & 0xff);
                    if (v < 0) {
                        v = ~v;
                    }
                    if (v > r) {
                        r = v;
                    }
                }

                // Shifting by 5 scales 32767 down to 1023.
                leftLevel = l >>> 5;
                rightLevel = r >>> 5;
            }
        }
        catch (LineUnavailableException | IllegalArgumentException ex) {
            Log.error(null, ex);
        }
        finally {
            if (line != null) {
                line.close();
            }
            Log.info("Volume Capture", "stop");
            // Runs after normal or failed exits alike, so startCapture can always start again.
            thread = null;
        }
    }

}
