/*
 * Converts a raw audio file to AAC-LC inside an MP4 container using MediaCodec and MediaMuxer. The
 * setters store the listener and the delete flag, and encode stores the sample rate, channel count
 * and output path before running the task on the calling thread. The task feeds file bytes into
 * encoder input buffers and drains encoded output into the muxer, which starts when the encoder
 * reports its output format. After cleanup it reports the output path or the caught exception to
 * the listener.
 */
package jp.co.galrotra.daction360.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * wavファイルをAAC形式に変換するエンコーダクラス
 */
public class AacEncoder {

	/** ビットレート */
	private int bitRate = 512000;
	/** 入力wavファイルパス */
	private String inputPath;
	/** サンプルレート */
	private int sampleRate;
	/** チャンネル情報 */
	private int channelCount;
	/**
	 * When true, the input file is deleted in the finally block after success and after a caught
	 * failure alike.
	 */
	private boolean deleteInput = false;
	/** 出力パス */
	private String outputPath;
	/** 変換終了のイベントリスナー */
	private EncodeListener listener;
	

	/**
	 * Reads sampleRate, channelCount and outputPath, so it depends on encode having set them
	 * first; it is run directly, never started on a separate thread.
	 */
	private Runnable encodeTask = new Runnable() {

		@TargetApi(18)
		@Override
		public void run() {
			// Because encode() calls run() directly, this lowers the priority of the caller's own
			// thread until the encoding finishes, and the previous priority is then restored.
			final int savedPriority = Process.getThreadPriority(Process.myTid());
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			File inputFile = new File(inputPath);
			
			FileInputStream bis = null;
			MediaMuxer muxer = null;
			MediaCodec encoder = null;
			// 変換失敗時の例外
			Exception error = null;
			try {

				// InputStream初期化
				bis = new FileInputStream(inputFile);

				// 出力先ファイル指定
				File outputFile = new File(outputPath);
				// Removes any existing output so the muxer writes a fresh file.
				if (outputFile.exists()) {
					outputFile.delete();
				}
				// 出力ファイル指定
				muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

				// MediaCodecを使用（モードはEncoder）
				MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
				// フォーマットの設定
				outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				// Asks the codec for input buffers of this size; each read is bounded by the
				// buffer's limit rather than by the 44100-byte scratch array.
				outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

				// エンコーダ生成
				encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

				// エンコーダ設定
				encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				// エンコーダ開始
				encoder.start();
				// エンコーダ入力バッファ取得
				ByteBuffer[] inputBuffers = encoder.getInputBuffers();
				// エンコーダ出力バッファ取得
				ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
				// オーディオトラック
				int audioTrack = 0;
				// エンコーダ出力バッファの情報
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				// マイナス値の場合、処理完了を示す
				int outputIndex;
				// タイムスタンプ
				double presentationTimeUs = 0;
				// サンプルバイトカウンタ
				int totalSamplesNum = 0;
				// パケットデータ。
				byte[] inputBytes = new byte[44100];
				// 入力の終端に達したか
				boolean sawInputEOS = false;

				// Alternates between filling input buffers and draining output buffers until a
				// drained buffer carries exactly the end-of-stream flag.
				while (true) {
					int inputBufIndex = 0;
					// 入力バッファが取得できる間、PCMデータを投入
					while (inputBufIndex != -1 && !sawInputEOS) {
						// Waits up to 5000 microseconds; a return of -1 means no buffer is free
						// yet, which ends the fill loop so output can be drained.
						inputBufIndex = encoder.dequeueInputBuffer(5000L);
						if (inputBufIndex >= 0) {
							final ByteBuffer dstBuf = inputBuffers[inputBufIndex];
							((Buffer) dstBuf).clear();
							int limit = dstBuf.limit();
							final int read = bis.read(inputBytes, 0, limit);
							// At end of file an empty buffer flagged end-of-stream is queued so
							// the encoder flushes its remaining output.
							if (read == -1) {
								encoder.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								sawInputEOS = true;
							} else {
								totalSamplesNum += read;
								dstBuf.put(inputBytes, 0, read);
								encoder.queueInputBuffer(inputBufIndex, 0, read, (long) presentationTimeUs, 0);
								// The next buffer's timestamp comes from the bytes read so far,
								// taking 2 bytes per sample; after 16384 bytes at 44100 Hz it is
								// 1000000 × 8192 / 44100 = 185759 µs in long integer division.
								presentationTimeUs = 1000000L * (totalSamplesNum / 2) / sampleRate;
							}
						}
					}
					// 出力バッファが取得できなくなるまで取り出す
					outputIndex = 0;
					// Keeps dequeuing until -1 is returned; other negative codes simply loop
					// again.
					while (outputIndex != -1) {
						outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 5000L);
						if (outputIndex >= 0) {

							// The position and limit restrict the buffer to the encoded bytes
							// described by bufferInfo.
							ByteBuffer encodedData = outputBuffers[outputIndex];
							((Buffer) encodedData).position(bufferInfo.offset);
							((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);

							// コーデック設定データは書き込まない
							if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || bufferInfo.size == 0) {
								// Data goes to the track added on the format-change event, which
								// must arrive before the first data buffer so the muxer is already
								// started.
								muxer.writeSampleData(audioTrack, outputBuffers[outputIndex], bufferInfo);
							}

							// Returns the buffer to the codec; without this it would run out of
							// output buffers and stall.
							encoder.releaseOutputBuffer(outputIndex, false);

						} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							// トラックにフォーマットを追加してマルチプレクサー開始
							audioTrack = muxer.addTrack(encoder.getOutputFormat());
							// The muxer may only start after its track is added, and the added
							// format carries the codec configuration that the write step skips.
							muxer.start();
						}
					}
					if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
						break;
					}
				}
				bis.close();
				muxer.stop();
				muxer.release();
			} catch (FileNotFoundException e) {
				// Errors are kept rather than thrown so cleanup runs before the listener is told;
				// runtime exceptions from the codec or muxer are not caught and leave encode
				// without any callback.
				error = e;
			} catch (IOException e) {
				error = e;
			} finally {
				if (encoder != null) {
					encoder.release();
				}
				if (muxer != null) {
					muxer.release();
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
					}
				}
				// Deletion happens whether or not encoding succeeded.
				if (inputFile.exists() && deleteInput) {
					inputFile.delete();
				}
				Process.setThreadPriority(savedPriority);
			}
			// Callbacks run on the caller's thread after every resource is released, so the output
			// file is complete when onSuccess runs.
			if (listener == null) {
				return;
			}
			if (error == null) {
				listener.onSuccess(outputPath);
			} else {
				listener.onError(error);
			}
		}
	};

	/**
	 * コンストラクタ
	 */
	public AacEncoder(String path) {
		// Only stores the path; the file is not opened until encode.
		inputPath = path;
	}

	public AacEncoder setListener(EncodeListener listener) {
		this.listener = listener;
		return this;
	}
	
	public AacEncoder setDeleteInput(boolean delete) {
		deleteInput = delete;
		return this;
	}

	/**
	 * wavファイルをaacファイルに変換する
	 * 
	 * @param sampleRate
	 *            サンプルレート
	 * @param outputPath
	 *            出力パス
	 */
	public void encode(int channelCount, int sampleRate, String outputPath) {
		// Blocks until encoding ends, because the task runs on this thread.
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.outputPath = outputPath;
		encodeTask.run();
	}
}
