/*
 * Builds MP4 test clips in memory and writes them to a file. The fluent setters (size, frames,
 * sound, userData) only collect settings, and write turns them into one video track, an optional
 * sound track and an optional udta box inside moov. The frame list is the one frameBytes returns,
 * so a test can compare decoded output with what was written. SimpleTrack hands fixed sample lists
 * and durations to DefaultMp4Builder, and RawBox writes any box type with its content as given.
 * addH263Decoder is static and separate; under Robolectric it must run before a player looks for
 * an H.263 decoder.
 */
package jp.co.galrotra.daction360.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.AbstractBox;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.util.Path;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes small movies for the media tests with mp4parser: an H.263 video track of 30 frames a
 * second, an optional 16-bit PCM ("sowt") sound track, and optional camera user data in moov/udta
 * laid out as the camera writes it (see CameraUserDataDirectory).
 */
public final class SampleMovie {
    /** The H.263 decoder of SampleMovie's clips: Robolectric's codec hands each sample straight on. */
    public static void addH263Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_H263);
        // Registers codec info that names the decoder, with H.263 as its format and flexible
        // YUV420 as its one colour format. The name must match the one given to addDecoder below
        // so that the lookup finds a decoder with this behaviour.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.h263.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // Input and output buffers are 1024 bytes each, large enough for the 64-byte frames from
        // frames(). The callback copies each input buffer into the output unchanged, so decoded
        // output equals the written frame bytes.
        ShadowMediaCodec.addDecoder("test.h263.decoder",
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /**
     * Used as the video track's timescale with a duration of 1 per sample, so each frame lasts
     * 1/30 s and 60 frames make a 2 s clip.
     */
    public static final int FPS = 30;

    private final List<byte[]> frames = new ArrayList<>();
    private final List<AbstractBox> userData = new ArrayList<>();
    private int width = 320;
    private int height = 160;
    /**
     * Stays null until sound is called, and write adds a sound track only when it is set.
     */
    private byte[] pcm;
    private int sampleRate;
    private int channels;

    public SampleMovie size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Frame i holds 64 bytes of the value i, so its bytes can be found again. */
    public SampleMovie frames(int count) {
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[64];
            Arrays.fill(frame, (byte) i);
            frames.add(frame);
        }
        return this;
    }

    public SampleMovie sound(byte[] pcm, int sampleRate, int channels) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.channels = channels;
        return this;
    }

    /** One user-data entry: [size][type][tag][value]. */
    public SampleMovie userData(int tag, byte[] value) {
        // ByteBuffer writes the tag big-endian, so the content is 4 + value.length bytes, and
        // AbstractBox adds the 8-byte size and type header. A 3-byte value gives a 15-byte cmtg
        // box.
        userData.add(new RawBox("cmtg", ByteBuffer.allocate(4 + value.length).putInt(tag).put(value).array()));
        return this;
    }

    /**
     * Returns the list itself rather than a copy, so frames added later also show up in it.
     */
    public List<byte[]> frameBytes() {
        return frames;
    }

    public File write(File file) throws IOException {
        Movie movie = new Movie();
        // Width and height come from size(), which is 320 x 160 unless changed; the same values go
        // into the track metadata.
        VisualSampleEntry video = new VisualSampleEntry("s263");
        video.setWidth(width);
        video.setHeight(height);
        video.setDataReferenceIndex(1);
        video.setDepth(24);
        video.setFrameCount(1);
        video.setHorizresolution(72);
        video.setVertresolution(72);
        // H.263 decoder configuration: vendor, decoder version, level 10, profile 0.
        video.addBox(new RawBox("d263", new byte[]{'t', 'e', 's', 't', 0, 10, 0}));
        // A timescale of FPS and a sample duration of 1 give each frame one tick, which is 1/30 s.
        movie.addTrack(new SimpleTrack("vide", video, FPS, frames, 1, width, height));

        if (pcm != null) {
            // sowt is 16-bit little-endian PCM, so pcm must hold interleaved 2-byte samples; bytes
            // per frame is 2 per channel, for example 4 for stereo.
            AudioSampleEntry sound = new AudioSampleEntry("sowt");
            sound.setDataReferenceIndex(1);
            sound.setChannelCount(channels);
            sound.setSampleSize(16);
            sound.setSampleRate(sampleRate);
            sound.setSoundVersion(1);
            sound.setSamplesPerPacket(1);
            sound.setBytesPerPacket(2);
            sound.setBytesPerFrame(2 * channels);
            sound.setBytesPerSample(2);
            // One sample a second of sound.
            List<byte[]> chunks = new ArrayList<>();
            // This is the number of bytes in one second. At 44100 Hz stereo it is 44100 * 2 * 2 =
            // 176400 bytes per chunk; the last chunk holds what is left and may be shorter.
            int second = sampleRate * 2 * channels;
            for (int offset = 0; offset < pcm.length; offset += second) {
                chunks.add(Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + second)));
            }
            // The timescale is the sample rate. The sampleDuration argument has no effect for
            // sound, because SimpleTrack derives each chunk's duration from its length.
            movie.addTrack(new SimpleTrack("soun", sound, sampleRate, chunks, sampleRate, 0, 0));
        }

        // udta is attached after the build because DefaultMp4Builder creates the moov box. Adding
        // it to that moov before writing places the user data at moov/udta.
        Container container = new DefaultMp4Builder().build(movie);
        if (!userData.isEmpty()) {
            UserDataBox udta = new UserDataBox();
            for (AbstractBox box : userData) {
                udta.addBox(box);
            }
            MovieBox moov = Path.getPath(container, "moov");
            moov.addBox(udta);
        }
        // The finally block closes the stream whether or not writing succeeds.
        FileOutputStream out = new FileOutputStream(file);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * A track built entirely from in-memory byte arrays. It has one sample per array, one
     * SampleDescriptionBox holding the given entry, and a duration per sample in timescale units.
     */
    private static class SimpleTrack extends AbstractTrack {
        private final String handler;
        private final SampleDescriptionBox sampleDescription = new SampleDescriptionBox();
        private final TrackMetaData metaData = new TrackMetaData();
        private final List<Sample> samples = new ArrayList<>();
        private final long[] durations;

        SimpleTrack(String handler, SampleEntry entry, long timescale, List<byte[]> data, long sampleDuration,
                    int width, int height) {
            super(handler);
            this.handler = handler;
            sampleDescription.addBox(entry);
            metaData.setTimescale(timescale);
            metaData.setWidth(width);
            metaData.setHeight(height);
            metaData.setLanguage("eng");
            durations = new long[data.size()];
            for (int i = 0; i < data.size(); i++) {
                samples.add(new SampleImpl(ByteBuffer.wrap(data.get(i))));
                // For sound, the duration is the number of sample frames in the chunk. For
                // example, 176400 bytes of 16-bit stereo is 176400 / 4 = 44100 ticks, which is one
                // second at a 44100 timescale. This branch casts entry to AudioSampleEntry, so a
                // soun track needs an audio entry.
                durations[i] = "soun".equals(handler) ? data.get(i).length / (2 * ((AudioSampleEntry) entry).getChannelCount()) : sampleDuration;
            }
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return sampleDescription;
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return handler;
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        /**
         * Samples are wrapped byte arrays, so there is nothing to release.
         */
        @Override
        public void close() {
        }
    }

    /**
     * A box whose content is written exactly as given after the header. Parsing does nothing, so
     * the box serves only for writing.
     */
    private static class RawBox extends AbstractBox {
        private final byte[] content;

        RawBox(String type, byte[] content) {
            super(type);
            this.content = content;
        }

        @Override
        protected long getContentSize() {
            return content.length;
        }

        @Override
        protected void getContent(ByteBuffer buffer) {
            buffer.put(content);
        }

        @Override
        protected void _parseDetails(ByteBuffer buffer) {
        }
    }
}
