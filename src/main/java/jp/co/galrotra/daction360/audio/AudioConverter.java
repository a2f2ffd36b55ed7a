/*
 * Extracts the first sound track of an MP4 and turns it into a WAV file. The constructor parses
 * the MP4 once. convert then finds the track and appends its raw sample bytes to a temporary .pcm
 * file. It copies channel count, sample rate and bytes per frame from the track's sample entry
 * into a PcmFormat, and WavWriter prepends a header. convert stores its paths and format in fields
 * that ConversionTask reads after convert returns, so convertInBackground runs the whole
 * conversion on a new thread and reports through a ConversionListener.
 */
package jp.co.galrotra.daction360.audio;

import android.util.Pair;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.util.device.AppUtil;

/** MP4のオーディオトラックをWAVに変換する */
public class AudioConverter {
    /**
     * Parsed once in the constructor; every convert call reads its tracks from this same movie,
     * whatever path it is given.
     */
    private Movie movie;

    private String pcmPath;
    private String sourcePath;
    private PcmFormat format;

    public AudioConverter(String src) throws IOException {
        movie = MovieCreator.build(src);
    }

    /** オーディオトラック(soun)からサンプルとサンプルエントリを取り出す */
    private Pair<List<Sample>, AudioSampleEntry> getAudioSamplesAndEntry(Track audioTrack) {
        // Only tracks whose handler is "soun" are accepted; any other track throws instead of
        // returning null.
        if(!"soun".equals(audioTrack.getHandler())) {
            throw new IllegalArgumentException("オーディオトラックを使用してください");
        }

        List<Sample> samples = audioTrack.getSamples();
        // Only the first entry of the sample description box is read; its bytes per frame, channel
        // count and sample rate later fill the PcmFormat.
        AudioSampleEntry sphm = (AudioSampleEntry) audioTrack.getSampleDescriptionBox().getBoxes().get(0);

        return new Pair<>(samples, sphm);
    }

    /**
     * Returns the first track in movie order whose handler is "soun", or null when there is none,
     * which makes convert return false.
     */
    private Track findAudioTrack() {
        List<Track> tracks = new ArrayList<>();
        tracks = movie.getTracks();

        for(Track track : tracks){
            if("soun".equals(track.getHandler())){
                return track;
            }
        }
        return null;
    }

    /**
     * もとのmp4ファイルから抜き出した生のオーディオデータをpcmとして保存する。
     * @param samples オーディオトラックから抜き出したデータ
     * @param outputPath outputのpath
     * @return 保存できたかどうか
     * @throws IOException
     */
    private boolean writeSamplesToFile(List<Sample> samples, String outputPath) throws IOException {
        // Null or empty sample lists return false before any file is created, so convert reports
        // failure and its finally block finds no .pcm to delete.
        if (samples == null) return false;
        if (samples.size() == 0) return false;

        File output = new File(outputPath);
        FileOutputStream out = new FileOutputStream(output);
        FileChannel chan = out.getChannel();

        try {
            // Sample payloads are appended back to back in track order, with no header or
            // separators.
            for(Sample sample : samples){
                ByteBuffer byteBuffer = sample.asByteBuffer();
                chan.write(byteBuffer);
            }
        } finally {
            chan.close();
            out.close();
        }

        return true;
    }

    public void convertInBackground(String sourcePath, ConversionListener listener) {
        ConversionTask task = new ConversionTask(sourcePath, listener);
        Thread subThread = new Thread(task);
        subThread.start();
    }

    /** オーディオトラックをpcmに書き出し、WAVファイルに変換する */
    public boolean convert(String src) throws IOException {
        // オーディオトラックを抜き出しdstに書き込む
        // 書き込み先はもとのファイルと同じだが、拡張子が.pcmになっている
        pcmPath = AppUtil.replaceExtension(src, "pcm");
        // The path given to convert is where the WAV is written, not the input; the audio always
        // comes from the movie built in the constructor, and for example out.wav gets out.pcm as
        // its temporary file.
        sourcePath = src;

        // 処理するのに必要な音情報は普通mp4内のsoun atomにある
        // samplesはAudioTrackのsamples
        Track audioTrack = findAudioTrack();

        //findAudioTrackでnullだったら何もしない
        if (audioTrack == null) {
            return false;
        }

        // AudioTrackからサンプルとサンプルエントリのpairを取り出す
        Pair<List<Sample>, AudioSampleEntry> result = getAudioSamplesAndEntry(audioTrack);

        try {
            // samplesをpcmファイルに書き込み、wavのヘッダーを付けることが出来そうなデータになる
            if (!writeSamplesToFile(result.first, pcmPath)) {
                return false;
            }

            File pcmFile = new File(pcmPath);

            AudioSampleEntry asa = result.second;

            format = new PcmFormat(pcmFile)
                    .setBlockAlign(asa.getBytesPerFrame())
                    .setChannelCount(asa.getChannelCount())
                    .setSampleRate(asa.getSampleRate());

            // pcmファイルをもとにwavファイルを実際に生成させる
            File wavFile = new File(sourcePath);
            new WavWriter(format).writeWav(wavFile);
        } finally{
            // Runs after success, after a false return and after an exception, so the temporary
            // .pcm never outlives convert; exceptions still propagate to the caller.
            File pcmFile = new File(pcmPath);
            if (pcmFile.exists()) {
                pcmFile.delete();
            }
        }
        return true;
    }

    /**
     * Calls convert on the enclosing instance, so it shares that instance's movie and its format
     * field.
     */
    class ConversionTask implements Runnable {
        private String sourcePath;
        private ConversionListener listener;

        public ConversionTask(String sourcePath, ConversionListener listener) {
            this.sourcePath = sourcePath;
            this.listener = listener;
        }

        @Override
        public void run() {
            boolean result = false;
            IOException exception = null;
            try {
                result = convert(sourcePath);
            } catch (IOException e) {
                exception = e;
                e.printStackTrace();
            }
            if(listener != null) {
                // A false result with no exception passes null to onError, as when the movie has
                // no sound track.
                if(result) {
                    // format is only read after convert set it; the reported path is the WAV path
                    // given to convertInBackground.
                    listener.onConverted(sourcePath, format.getSampleRate(), format.getChannelCount());
                } else {
                    listener.onError(exception);
                }
            }
        }
    }
}
