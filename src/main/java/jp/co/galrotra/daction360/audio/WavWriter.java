/*
 * Wraps the raw bytes of the PcmFormat's file in a 44-byte WAV header and writes the result to a
 * new file. The header declares PCM format 1 and 16 bits per sample, with channel count, sample
 * rate and block align taken from the PcmFormat. The helper methods write every number
 * little-endian. The data chunk holds the PCM file's contents unchanged.
 */
package jp.co.galrotra.daction360.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** pcmデータにWAVのヘッダーを付けて書き出す */
public class WavWriter {
    PcmFormat format;

    public WavWriter(PcmFormat format) {
        this.format = format;
    }

    // intをリトルエンディアンで書き込む
    private void writeInt(DataOutputStream output, int value) throws IOException {

        // DataOutputStream.write(int) keeps only the low 8 bits, so the shifts emit bytes lowest
        // first: 1036 (0x040C) becomes 0C 04 00 00.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    // 文字列を1文字1バイトで書き込む
    private void writeString(DataOutputStream output, String value) throws IOException {
        // Each char is written as its low byte, which is exact for the ASCII chunk tags used here.
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Low byte first, like writeInt, giving two bytes.
     */
    private void writeShort(DataOutputStream output, short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    // ファイルの中身をすべて読み込む
    byte[] readFileBytes(File file) throws IOException {
        // The whole file is held in memory, with its length narrowed to int.
        int length = (int) file.length();
        byte[] totalBuffer = new byte[length];
        byte[] buffer = new byte[length];
        FileInputStream is = new FileInputStream(file);

        try {
            int numRead = is.read(totalBuffer, 0, length);
            if (numRead < length) {
                // 一度で読み切れなかった残りを読み足す
                int extraRead;
                // Reads until length bytes have arrived, copying each extra chunk to index length
                // - remaining; with length 100 and 60 read first, the next 40 go to index 60.
                for (int remaining = length - numRead; remaining > 0; remaining -= extraRead) {
                    extraRead = is.read(buffer, 0, remaining);
                    System.arraycopy(buffer, 0, totalBuffer, length - remaining, extraRead);
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            is.close();
        }
        return totalBuffer;
    }

    public void writeWav(File outputWavFile) throws IOException {
        File pcmFile = format.getFile();
        byte[] pcmData = new byte[(int) pcmFile.length()];

        // pcmファイルをbyte形式で読み込む
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(pcmFile));
            input.read(pcmData);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        // pcmデータにWAVのヘッダーを付けて出力
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(outputWavFile));

            // WAV ファイル形式のヘッダーはこれ(44バイトの文字列・数値)
            writeString(output, "RIFF"); // Chunk ID
            // The RIFF size counts everything after its own id and size field: the 36 remaining
            // header bytes plus the data, so 1000 data bytes give 1036.
            writeInt(output, 36 + pcmData.length); // Chunk Size
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Sub Chunk ID
            writeInt(output, 16); // Sub Chunk Size
            writeShort(output, (short) 1); // PCMフォーマットであることを表す値
            writeShort(output, format.getChannelCount()); // チャンネル数
            writeInt(output, format.getSampleRate()); // サンプリングレート
            // The byte rate assumes 16-bit samples: 44100 Hz stereo gives 44100 * 2 * 16 / 8 =
            // 176400.
            writeInt(output, format.getSampleRate() * format.getChannelCount() * 16 / 8); // byte/sec
            writeShort(output, format.getBlockAlign()); // データブロック一単位のバイト数
            writeShort(output, (short) 16); // ビット深度。ここまでがfmtのデータ

            writeString(output, "data"); // Sub Chunk ID
            // The data written after this size comes from a second full read of the same PCM file
            // through readFileBytes.
            writeInt(output, pcmData.length); // Sub Chunk Size

            // 2byte => 16bit; lilend を用いて配列を構築
            short[] shorts = new short[pcmData.length / 2];
            ByteBuffer.wrap(pcmData)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .get(shorts);

            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);

            for (short s : shorts) {
                bytes.putShort(s);
            }
            // 生のpcmデータをdataに書き込む
            output.write(readFileBytes(pcmFile));
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }
}
