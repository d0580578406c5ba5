/*
 * Robolectric shadows and helpers that give tests a microphone, codecs, a muxer and a recorder
 * working on plain WAV data. install() registers a capture source for each AudioRecord, a
 * pass-through decoder for the AAC mime type and a fixed media-player info. Recorder.stop and
 * Muxer.stop write files through wav(), whose 44-byte header is the only layout Wav.read accepts,
 * so Extractor, Retriever and duration checks all see the same rate, channel count and sample
 * bytes. The static microphone clip is shared by every capture source and by Recorder.stop, so
 * tests set it before recording.
 */
package com.midetia;

import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands in for the device's microphone and audio codecs, which a desktop JVM lacks. The
 * microphone plays a 16 kHz mono clip (then silence) to every capture; recordings are stored as
 * PCM WAV in the device's "AAC" container, which its "AAC" decoder hands back as PCM.
 */
public final class DeviceMedia {
    static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int CHUNK = 4096;
    /**
     * Volatile, so a clip assigned on the test thread is seen by capture threads.
     */
    static volatile short[] microphone = new short[0];

    private DeviceMedia() {}

    static void install() {
        // Weak keys drop a record's source once the record is unreachable, and the synchronized
        // wrapper makes computeIfAbsent safe from concurrent capture threads.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, ignored -> new ShadowAudioRecord.AudioRecordSource() {
            // Per-record read position, so each new AudioRecord hears the clip from its start.
            private int next;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Reads the field once, so a clip swapped mid-read cannot mix two clips in one
                // buffer.
                short[] clip = microphone;
                for (int index = 0; index < size; index++, next++) {
                    // Past the clip's end the source yields silence; with a 48000-sample clip,
                    // sample 48000 onward is 0.
                    data[offset + index] = next < clip.length ? clip[next] : 0;
                }
                // Always reports a full read, in blocking and non-blocking mode alike.
                return size;
            }
        }));
        // The decoder copies each input buffer straight to output, at most CHUNK bytes at a time,
        // so PCM stored under the AAC type decodes to itself.
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(CHUNK, CHUNK, (in, out) -> out.put(in)));
        // Every media source reports an 800 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
    }

    /** A tone of the given RMS-like amplitude, then silence, as 16 kHz samples. */
    static short[] speech(double seconds, double amplitude, double silence) {
        // The length covers tone plus silence: speech(1.0, 0.3, 2.0) gives 48000 samples, the
        // first 16000 a 220 Hz sine peaking near 9830, the rest zero.
        short[] clip = new short[(int) ((seconds + silence) * 16_000)];
        for (int index = 0; index < seconds * 16_000; index++) {
            clip[index] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 220 * index / 16_000.0));
        }
        return clip;
    }

    static byte[] wav(byte[] pcm, int rate, int channels) {
        // Little-endian header for 16-bit samples: the RIFF size is 36 plus the data length, the
        // byte rate is rate × channels × 2 and the block align is channels × 2, so 16 kHz mono
        // gives 32000 bytes per second.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    static byte[] pcm(short[] samples) {
        // Two little-endian bytes per sample, matching the 16-bit format that wav() declares.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) bytes.putShort(sample);
        return bytes.array();
    }

    /** A parsed PCM WAV file: rate, channels and its sample bytes. */
    static final class Wav {
        final int rate;
        final int channels;
        final byte[] pcm;

        Wav(int rate, int channels, byte[] pcm) {
            this.rate = rate;
            this.channels = channels;
            this.pcm = pcm;
        }

        static Wav read(File file) throws IOException {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Accepts only files of at least 44 bytes with the tags wav() writes at offsets 0 and
            // 8; anything else fails as unreadable.
            if (bytes.length < 44 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
                throw new IOException("Not a media file this device can read.");
            }
            // Takes the declared data size, but never more than the bytes present, so a truncated
            // file yields what it holds.
            int length = Math.min(buffer.getInt(40), bytes.length - 44);
            byte[] pcm = new byte[length];
            System.arraycopy(bytes, 44, pcm, 0, length);
            return new Wav(buffer.getInt(24), buffer.getShort(22), pcm);
        }

        long micros() {
            // Counts whole frames first, then converts to microseconds in long arithmetic; 96000
            // bytes of 16 kHz mono are 48000 frames, or 3000000 µs.
            return pcm.length / (2L * channels) * 1_000_000L / rate;
        }

        MediaFormat format() {
            MediaFormat format = MediaFormat.createAudioFormat(AAC, rate, channels);
            format.setLong(MediaFormat.KEY_DURATION, micros());
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK);
            // Two bytes of codec data, the rate in kHz and the channel count, e.g. {16, 1} for 16
            // kHz mono.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (rate / 1000), (byte) channels}));
            return format;
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private Wav wav;
        private int position;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            wav = Wav.read(new File(path));
        }

        @Implementation
        protected int getTrackCount() {
            // No track exists until setDataSource has parsed a file.
            return wav == null ? 0 : 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // There is only one track, so the index is ignored.
            return wav.format();
        }

        @Implementation
        protected void selectTrack(int index) {}

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Returns -1 once every byte has been handed out; reading itself never moves the
            // position, only advance() does.
            if (position >= wav.pcm.length) return -1;
            int size = Math.min(CHUNK, wav.pcm.length - position);
            // Writes through a duplicate, so the caller's buffer keeps its position and limit.
            ByteBuffer target = buffer.duplicate();
            target.position(offset);
            target.put(wav.pcm, position, size);
            return size;
        }

        @Implementation
        protected boolean advance() {
            // Steps by the chunk just read and reports whether bytes remain; for 10000 bytes the
            // position moves to 4096 and 8192 with true, then to 10000 with false.
            position += Math.min(CHUNK, wav.pcm.length - position);
            return position < wav.pcm.length;
        }

        @Implementation
        protected long getSampleTime() {
            // Time of the current chunk, from its byte offset by the same formula as micros().
            return position / (2L * wav.channels) * 1_000_000L / wav.rate;
        }

        @Implementation
        protected int getSampleFlags() {
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected void release() {}
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private Wav wav;

        @Implementation
        protected void setDataSource(String path) {
            try {
                wav = Wav.read(new File(path));
            } catch (IOException error) {
                // A file that Wav.read rejects surfaces from setDataSource as an
                // IllegalArgumentException.
                throw new IllegalArgumentException(error);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            // Only the duration is known, in milliseconds: a 3000000 µs file yields 3000, while
            // any other key, or no source yet, gives null.
            return key == MediaMetadataRetriever.METADATA_KEY_DURATION && wav != null ? String.valueOf(wav.micros() / 1000) : null;
        }

        @Implementation
        protected void release() {}
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private File output;
        private MediaFormat format;
        private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

        @Implementation
        protected void __constructor__(String path, int format) {
            // Only the path is kept; the file is written once, at stop().
            output = new File(path);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            this.format = format;
            // There is a single track, always index 0; its format later supplies the rate and
            // channels for the WAV header.
            return 0;
        }

        @Implementation
        protected void start() {}

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Absolute reads copy info.size bytes from info.offset without moving the buffer's
            // position.
            for (int index = 0; index < info.size; index++) samples.write(buffer.get(info.offset + index));
        }

        @Implementation
        protected void stop() throws IOException {
            // Wraps every collected byte in a WAV header so Wav.read can parse the output;
            // addTrack must have run first to supply the format.
            Files.write(output.toPath(), wav(samples.toByteArray(), format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
        }

        @Implementation
        protected void release() {}
    }

    /** The device's audio service reports no client silencing for this app's captures. */
    @Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
    public static class RecordingMonitor {
        @Implementation
        protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
            return null;
        }
    }

    /** Records what the microphone plays into its output file when stopped. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            // Whatever the recording's length, the file holds the whole current microphone clip as
            // 16 kHz mono WAV, so the 3-second default clip measures 3000 ms.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), wav(pcm(microphone), 16_000, 1));
            } catch (IOException error) {
                // stop() declares no checked exceptions, so an I/O failure is rethrown unchecked.
                throw new IllegalStateException(error);
            }
        }
    }
}
