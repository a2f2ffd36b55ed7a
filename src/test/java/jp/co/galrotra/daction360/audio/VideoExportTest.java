/*
 * Exercises two export steps on movies built by SampleMovie in a temporary folder. The first
 * writes spherical metadata into a ten-frame movie in place. It then reopens the file with the ISO
 * box parser to check the user box under the track, and with the MP4 authoring reader to check
 * that every frame still reads back. The second stubs the AAC encoder and the media extractor
 * through Robolectric shadows and runs the muxer with a listener whose callbacks release a latch.
 * It then checks the WAV the encoder received, the size of the mixed file and the removal of the
 * intermediate sound files.
 */
package jp.co.galrotra.daction360.audio;

import android.media.MediaFormat;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.galrotra.daction360.media.SampleMovie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sphericalMetadataGoesIntoTheFirstTrack() throws Exception {
        // SampleMovie keeps the bytes of each frame it writes, and the loop at the end compares
        // them with what is read back.
        SampleMovie sample = new SampleMovie().frames(10);
        File movie = sample.write(folder.newFile("converted.mp4"));

        // The movie is rewritten at the same path, so the checks below read the modified file.
        new Mp4MetadataWriter().writeMetadata(movie.getAbsolutePath());

        IsoFile iso = new IsoFile(movie.getAbsolutePath());
        try {
            // Path.getPath returns the first matching box, so only the first track is inspected;
            // get(0) ends the test with an exception if that track holds no user box.
            TrackBox trak = Path.getPath(iso, "/moov/trak");
            UserBox uuid = (UserBox) trak.getBoxes(UserBox.class).get(0);
            assertEquals("ffcc8263f8554a938814587a02521fdd", toHex(uuid.getUserType()));
            String xml = new String(uuid.getData(), "UTF-8");
            assertTrue(xml, xml.contains("<GSpherical:Spherical>true</GSpherical:Spherical>"));
            assertTrue(xml, xml.contains("<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"));
            assertTrue(xml, xml.contains("<GSpherical:StitchingSoftware>Dash Cam 360</GSpherical:StitchingSoftware>"));
        } finally {
            // Closed before MovieCreator reopens the same file.
            iso.close();
        }

        // moov grew in front of mdat: the chunk offsets moved with it, so every frame reads back.
        Movie written = MovieCreator.build(movie.getAbsolutePath());
        List<Sample> frames = written.getTracks().get(0).getSamples();
        assertEquals(10, frames.size());
        for (int i = 0; i < 10; i++) {
            ByteBuffer frame = frames.get(i).asByteBuffer();
            // Copying remaining() bytes takes the frame from the buffer's current position up to
            // its limit.
            byte[] bytes = new byte[frame.remaining()];
            frame.get(bytes);
            assertArrayEquals(sample.frameBytes().get(i), bytes);
        }
    }

    @Test
    public void soundOfTheSourceIsEncodedAndMuxedWithTheVideo() throws Exception {
        // 8000 Hz × 2 channels × 2 bytes is 32000 bytes per second; times 3 / 2 gives 48000 bytes,
        // one and a half seconds of 16-bit stereo sound.
        byte[] pcm = new byte[8000 * 2 * 2 * 3 / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Multiplying by 7 and truncating to a byte gives a pattern that repeats only every
            // 256 bytes, so a dropped, shifted or reordered chunk changes the comparison at the
            // end.
            pcm[i] = (byte) (i * 7);
        }
        File source = new SampleMovie().frames(45).sound(pcm, 8000, 2).write(folder.newFile("source.MOV"));
        File video = folder.newFile("video_temp.mp4");
        File mixed = new File(folder.getRoot(), "video_add_audio.mp4");

        // The device's AAC encoder: Robolectric's codec passes the input through, recorded here.
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The two 16384 values are the codec's input and output buffer sizes; the lambda copies
        // each input buffer into both the output and encoded.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> {
                    byte[] chunk = new byte[in.remaining()];
                    in.get(chunk);
                    encoded.write(chunk, 0, chunk.length);
                    out.put(chunk);
                }));
        // What the platform's extractor finds in the rendered video and in the encoded sound.
        byte[] videoData = new byte[3000];
        byte[] soundData = new byte[2000];
        // Each track is keyed by path: the rendered video, and a source.m4a in the folder root,
        // where the test expects the muxer to put the encoded sound.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 160), videoData);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(folder.getRoot(), "source.m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 2), soundData);

        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand its result out; onError stores the
        // exception text, so a failing assertEquals shows it.
        final String[] result = new String[1];
        new VideoAudioMuxer().convertAudioAndMux(video.getAbsolutePath(), source.getAbsolutePath(),
                mixed.getAbsolutePath(), new MuxListener() {
                    @Override
                    public void onSuccess(String outFileName) {
                        result[0] = outFileName;
                        done.countDown();
                    }

                    @Override
                    public void onError(Exception exception) {
                        result[0] = "error " + exception;
                        done.countDown();
                    }
                });
        // await returns false if neither callback ran within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertEquals(mixed.getAbsolutePath(), result[0]);
        // The encoder got a 16-bit stereo 8 kHz WAV holding the source's sound samples.
        byte[] wav = encoded.toByteArray();
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // A canonical WAV header stores the sample rate little-endian at offset 24 and the channel
        // count at 22, and its data starts at 44, so every recorded byte after that must equal the
        // source samples.
        assertEquals(8000, ByteBuffer.wrap(wav, 24, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(2, wav[22]);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        // Both tracks went into the mixed file; the temporary sound files are gone.
        assertEquals(videoData.length + soundData.length, mixed.length());
        assertTrue(!new File(folder.getRoot(), "source.wav").exists());
        // The m4a goes once muxTracks has reported, on the encoder's thread.
        File m4a = new File(folder.getRoot(), "source.m4a");
        // Polls at most 50 times at 100 ms each, about five seconds, and stops as soon as the file
        // is gone.
        for (int i = 0; i < 50 && m4a.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!m4a.exists());
    }

    /**
     * Formats each byte as two lowercase hex digits; Formatter renders a negative Byte as its
     * unsigned value, so 0xff stays two digits.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
