/*
 * Holds the PCM file and the channel count, sample rate and block align that WavWriter puts in its
 * header; each setter returns this so the calls can be chained.
 */
package jp.co.galrotra.daction360.audio;

import java.io.File;

/** WAVのヘッダーを書き込むのに必要な情報が詰まった仲介クラス */
public class PcmFormat {
    private File file;
    private int sampleRate;
    private short channelCount;
    private short blockAlign;

    //コンストラクタ
    public PcmFormat(File file) {
        this.file = file;

        // デフォルトでよさそうなもの
        sampleRate = 44100;
        // Until the setters run, the format is 44100 Hz, one channel and block align 0.
        channelCount = 1;
        blockAlign = 0;
    }

    public PcmFormat setChannelCount(int channelCount) {
        this.channelCount = (short) channelCount;
        return this;
    }

    /**
     * The long is narrowed to short, so values above 32767 do not survive.
     */
    public PcmFormat setBlockAlign(long blockAlign) {
        this.blockAlign = (short) blockAlign;
        return this;
    }

    public short getBlockAlign() {
        return blockAlign;
    }

    public PcmFormat setSampleRate(long sampleRate) {
        this.sampleRate = (int) sampleRate;
        return this;
    }

    public short getChannelCount() {
        return channelCount;
    }

    public File getFile() {
        return file;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
