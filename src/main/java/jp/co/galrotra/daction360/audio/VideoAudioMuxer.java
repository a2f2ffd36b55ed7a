/*
 * Chains three steps to give a video file a new audio track. convertAudioAndMux parses the audio
 * file and has AudioConverter write its sound track as WAV on a background thread.
 * AudioConversionHandler then has AacEncoder encode that WAV to .m4a, and MuxCompletionHandler
 * passes the result to muxTracks. muxTracks copies track 0 of the video file and track 0 of the
 * encoded audio into one MPEG-4 file. Every step reports through the single MuxListener held in
 * the listener field.
 */
package jp.co.galrotra.daction360.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.galrotra.daction360.util.device.AppUtil;

/** 動画ファイルと音声ファイルをMediaMuxerを使い合成する */
public class VideoAudioMuxer {
    /**
     * Shared by every step; setListener or convertAudioAndMux replaces it, and notifyError and
     * notifySuccess skip the call when it is null.
     */
    private MuxListener listener;

    /**
     * Receives the WAV result and starts AAC encoding; its inner MuxCompletionHandler muxes once
     * encoding succeeds, using the video and output paths kept here.
     */
    class AudioConversionHandler implements ConversionListener {
        final VideoAudioMuxer muxer;
        final String videoPath;
        final String outputPath;

        AudioConversionHandler(VideoAudioMuxer muxer, String videoPath, String outputPath) {
            this.muxer = muxer;
            this.videoPath = videoPath;
            this.outputPath = outputPath;
        }

        @Override
        public void onError(Exception e) {
            muxer.notifyError(e);
        }

        @Override
        public void onConverted(String srcPath, int sampleRate, short channel) {
            // srcPath is the WAV written by AudioConverter; the encoder writes next to it with an
            // .m4a extension and is given true for setDeleteInput.
            AacEncoder encoder = new AacEncoder(srcPath);
            encoder.setListener(new MuxCompletionHandler(this));
            encoder.setDeleteInput(true);
            encoder.encode(channel, sampleRate, AppUtil.replaceExtension(srcPath, "m4a"));
        }

        class MuxCompletionHandler implements EncodeListener {
            final AudioConversionHandler handler;

            MuxCompletionHandler(AudioConversionHandler handler) {
                this.handler = handler;
            }

            @Override
            public void onError(Exception e) {
                handler.muxer.notifyError(e);
            }

            @Override
            public void onSuccess(String encodedPath) {
                // muxTracks reports success or error to the listener itself; the encoded .m4a is
                // deleted afterwards whatever the outcome.
                handler.muxer.muxTracks(handler.videoPath, encodedPath, handler.outputPath);
                File source = new File(encodedPath);
                if(source.exists()) {
                    source.delete();
                }
            }
        }
    }

    private void notifyError(Exception e) {
        if(listener != null) {
            listener.onError(e);
        }
    }

    private void notifySuccess(String outputPath) {
        if(listener!=null) {
            listener.onSuccess(outputPath);
        }
    }

    public VideoAudioMuxer setListener(MuxListener listener) {
        this.listener = listener;
        return this;
    }

    /** Video + Audio => mixedPathに出力 */
    public void muxTracks(String videoPath, String audioPath, String mixedPath) {
        IOException exception = null;
        MediaExtractor extractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        try {
            // 動画
            extractor = new MediaExtractor();
            extractor.setDataSource(videoPath);

            // 音声
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);

            // Only track 0 of each file is used, so the video file's first track must be the video
            // and the audio file's first track the audio.
            MediaFormat audioFormat = audioExtractor.getTrackFormat(0);

            // Holds the audio channel count, which below only serves as the divisor of audio
            // timestamps.
            int bufferSize = audioFormat.getInteger("channel-count");

            // マージ後の出力先
            muxer = new MediaMuxer(mixedPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            //動画トラック追加
            extractor.selectTrack(0);
            MediaFormat format = extractor.getTrackFormat(0);
            int videoIndex = muxer.addTrack(format);

            //音声トラック追加
            audioExtractor.selectTrack(0);
            format = audioExtractor.getTrackFormat(0);
            int audioIndex = muxer.addTrack(format);

            // 読み込み用のバッファ
            ByteBuffer buffer = ByteBuffer.allocate(1024*1024*2);
            ByteBuffer audioBuffer = ByteBuffer.allocate(1024*1024*2);

            // サンプルのサイズやタイムスタンプなどの情報
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            // 先頭にシークする
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            muxer.start();

            boolean videoFinish = false;
            // All video samples are written before any audio; audioBufferInfo.size is still 0
            // here, so only a negative video read (end of stream) ends this loop.
            while (!videoFinish) {
                bufferInfo.offset = 100;

                //走査してbufferInfoにサイズの情報を入れる
                bufferInfo.size = extractor.readSampleData(buffer, 100);
                if (bufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    videoFinish = true;
                    bufferInfo.size = 0;
                } else {
                    // サンプルのタイムスタンプとフラグを設定
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();

                    muxer.writeSampleData(videoIndex, buffer, bufferInfo);
                    extractor.advance();
                }
            }

            boolean audioFinish = false;
            while (!audioFinish) {
                audioBufferInfo.offset = 100;

                //走査してbufferInfoにサイズの情報を入れる
                audioBufferInfo.size = audioExtractor.readSampleData(audioBuffer, 100);
                // bufferInfo.size was set to 0 when the video loop ended, so only the end of the
                // audio stream ends this loop.
                if (bufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    audioFinish = true;
                    audioBufferInfo.size = 0;
                } else {
                    // サンプルのタイムスタンプ(チャンネル数で割る)とフラグを設定
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime() / bufferSize;
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();

                    muxer.writeSampleData(audioIndex, audioBuffer, audioBufferInfo);
                    audioExtractor.advance();
                }
            }

            muxer.stop();
            muxer.release();
            // Cleared so finally does not release the muxer a second time; after an IOException
            // before this point, finally releases it instead.
            muxer = null;
        } catch (IOException e) {
            exception = e;
        } finally {
            if (extractor != null) {
                extractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
        if(exception==null) {
            notifySuccess(mixedPath);
        } else {
            notifyError(exception);
        }
    }

    /**
     * Parses rawAudioPath on the calling thread, then returns while conversion runs on a
     * background thread; the WAV goes to rawAudioPath with a .wav extension, and a parse failure
     * goes straight to onError.
     */
    public void convertAudioAndMux(final String videoPath, String rawAudioPath, final String mixedPath, MuxListener listener){
        setListener(listener);

        String converted = AppUtil.replaceExtension(rawAudioPath, "wav");
        try {
            AudioConverter converter = new AudioConverter(rawAudioPath);

            ConversionListener convListener = new AudioConversionHandler(this, videoPath, mixedPath);

            converter.convertInBackground(converted, convListener);
        } catch (IOException e) {
            notifyError(e);
        }
    }
}
