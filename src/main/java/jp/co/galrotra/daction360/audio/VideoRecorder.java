/*
 * Renders a source video through a roll, pitch and yaw GL renderer into a temporary MP4, then
 * muxes audio from the same source into a second file, writes metadata and renames that file to
 * the timestamped output path. All work runs on MergeThread, which startRecording launches, so
 * config and listener must be set before it. A render error deletes both temporary files and
 * reports the exception. A failed audio merge instead finalizes the video-only file, so the
 * listener still gets onFinished.
 */
package jp.co.galrotra.daction360.audio;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.galrotra.daction360.renderer.opengl.NDKShaderLoader;
import jp.co.galrotra.daction360.util.device.AppLog;
import lib.panorama.render.RecordConfig;
import lib.panorama.render.RenderMode;
import lib.panorama.render.encoder.GlVideoRenderer;
import app.render.RollPitchYawRenderer;

/**
 * 動画、音声合成エンコードクラス
 */
public class VideoRecorder {

    private static final String TAG = "k";
    /**
     * 動画ファイルエンコードスレッド
     */
    private MergeThread mergeThread;
    /**
     * 出力パス.
     */
    private String outputPath;
    /**
     * レンダラ
     */
    private GlVideoRenderer renderer;


    /**
     * コンストラクタ
     *
     * @param srcFilePath 一時mp4ファイルの場所
     * @param outputDir   出力先ディレクトリ
     */
    public VideoRecorder(String srcFilePath, File outputDir) {
        // The thread and its output names are fixed at construction; Thread.start throws on a
        // second call, so one recorder records once.
        mergeThread = new MergeThread(srcFilePath, outputDir);
        mergeThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * 動画保存パス取得
     */
    public String getOutputPath() {
        // Set in the MergeThread constructor, so it is available before any file exists.
        return outputPath;
    }

    /**
     * レコーディング設定
     *
     * @param config 設定
     */
    public VideoRecorder setConfig(RecordConfig config) {
        // Must come before startRecording, since run hands the config to the renderer.
        mergeThread.setConfig(config);
        return this;
    }

    /**
     * レコーディングステータス通知リスナー設定
     *
     * @param listener リスナー
     */
    public VideoRecorder setListener(RecordListener listener) {
        mergeThread.setListener(listener);
        return this;
    }

    /**
     * 動画エンコードスレッド
     */
    class MergeThread extends Thread {
        /**
         * 前方or後方指定
         */
        private RenderMode renderMode;
        /**
         * デコード元パス
         */
        private String sourcePath;
        /**
         * エンコード先ディレクトリ
         */
        private File outputDir;
        /**
         * アウトプットファイル
         */
        private String tempVideoPath;
        /**
         * 合成音声ファイル
         */
        private String audioMixPath;
        /**
         * 設定
         */
        private RecordConfig config;
        /**
         * リスナー
         */
        private RecordListener listener;

        /**
         * コンストラクタ
         *
         * @param srcFilePath デコード元ファイルパス
         * @param outputDir   エンコード先ディレクトリ
         */
        public MergeThread(String srcFilePath, File outputDir) {
            sourcePath = srcFilePath;
            this.outputDir = outputDir;
            // Default mode, which startRecording always replaces before the thread starts.
            renderMode = RenderMode.FRONT_UNDER;
            // One Date is formatted for all three names, so the temp, audio-mix and final files
            // share the same yyyyMMdd_HHmmss stamp and differ only by the _temp, _add_audio or
            // empty suffix.
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            tempVideoPath = this.outputDir.getAbsolutePath() + "/" + simpleDateFormat.format(date) + "_temp.mp4";
            audioMixPath = this.outputDir.getAbsolutePath() + "/" + simpleDateFormat.format(date) + "_add_audio.mp4";
            outputPath = this.outputDir.getAbsolutePath() + "/" + simpleDateFormat.format(date) + ".mp4";
        }

        /**
         * エンコード終了
         *
         * @param encodedFile エンコードされたファイル
         */
        private void finishEncoding(String encodedFile) {
            Mp4MetadataWriter metadataWriter = new Mp4MetadataWriter();
            try {
                // A metadata failure is only printed, and the rename still proceeds.
                metadataWriter.writeMetadata(encodedFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            File f = new File(encodedFile);
            boolean renamed = f.renameTo(new File(outputPath));
            // After a successful rename the old name normally no longer exists. When the rename
            // fails, the encoded file is kept and reported as the output instead.
            if (renamed && f.exists()) {
                if (f.delete()) {
                    AppLog.error(TAG, "deleteFile: " + encodedFile);
                }
            }
            if (listener != null) {
                // Reports the renamed file, or the encoded file under its old name when the rename
                // failed.
                listener.onFinished(renamed ? new File(outputPath) : f);
            }
        }

        /**
         * テンポラリーファイル削除
         *
         * @param filePath 削除ファイルパス
         */
        private void deleteTempFile(String filePath, String type) {
            File f = new File(filePath);
            if (f.exists()) {
                // Logs only when the delete succeeded; a missing file is skipped silently.
                if (f.delete()) {
                    AppLog.error(TAG, "delete " + type + " file");
                }
            }
        }

        /**
         * 録音ファイルと動画ファイル合成
         */
        private void mergeAudio(String videoPath, String wavPath, String output) {
            if (listener != null) {
                // onStart fires when audio merging begins, after rendering has completed, not when
                // the thread starts.
                listener.onStart();
            }
            VideoAudioMuxer muxer = new VideoAudioMuxer();
            // On success the temporary video is deleted and the audio-mixed file is finalized; on
            // failure the temporary video itself is finalized and no error reaches the listener.
            muxer.convertAudioAndMux(videoPath, wavPath, output, new MuxListener() {
                @Override
                public void onSuccess(String outFileName) {
                    // デコード済みファイル削除
                    deleteTempFile(tempVideoPath, "tmp");
                    finishEncoding(audioMixPath);
                }

                @Override
                public void onError(Exception exception) {
                    finishEncoding(tempVideoPath);
                }
            });
        }

        public MergeThread setRenderMode(RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public MergeThread setConfig(RecordConfig config) {
            this.config = config;
            return this;
        }

        public MergeThread setListener(RecordListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void run() {
            // Stored in the outer field, and it writes the rendered frames to tempVideoPath.
            renderer = new GlVideoRenderer(sourcePath, tempVideoPath);
            String vertexShader = NDKShaderLoader.getVertexShader();
            String fragmentShader = NDKShaderLoader.getFragmentShader();
            RollPitchYawRenderer yawRenderer = new RollPitchYawRenderer(vertexShader, fragmentShader, renderMode);
            renderer.setRenderer(yawRenderer);
            renderer.setEnabled(true);
            renderer.setConfig(config);
            renderer.setListener(new GlVideoRenderer.RenderListener() {

                @Override
                public void onProgress(double percent) {
                    if (listener != null) {
                        // The renderer reports a fraction, so 0.25 reaches the listener as 25.
                        listener.onProgress(percent * 100);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Both temporary outputs are removed before reporting, whichever of them
                    // exists.
                    deleteTempFile(tempVideoPath, "tmp");
                    deleteTempFile(audioMixPath, "audio");
                    if (listener != null) {
                        listener.onError(e);
                    }
                }

                @Override
                public void onComplete() {
                    // Audio is taken from the original source file and merged into audioMixPath.
                    mergeAudio(tempVideoPath, sourcePath, audioMixPath);
                }

            });
            renderer.render();
        }
    }

    /**
     * エンコードスレッドキックオフ
     */
    public void startRecording(RenderMode renderMode) {
        // The mode must be set before start, because run reads it when building the yaw renderer.
        mergeThread.setRenderMode(renderMode);
        mergeThread.start();
    }
}
