/*
 * Adds spherical-video metadata to an MP4 file in place. writeMetadata copies the file to a
 * temporary file and parses the copy. It then appends a user box holding an RDF/XML document with
 * the spherical flags and an equirectangular projection to a trak box, and serializes the whole
 * box tree back over the original path. When moov sits before mdat, the added bytes push the media
 * data forward, so every chunk offset table is rebuilt with offsets raised by that growth. The
 * temporary copy is deleted afterwards whether or not writing succeeded.
 */
package jp.co.galrotra.daction360.audio;

import android.net.Uri;

import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.util.Path;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.download.Pair2;
import jp.co.galrotra.daction360.util.device.AppUtil;

/** 全天球情報が不足しているMP4に情報を書き込む */
public class Mp4MetadataWriter {

    /**
     * Concatenates an XML prolog, an rdf:SphericalVideo root declaring both namespaces, four
     * GSpherical elements and the closing tag; StitchingSoftware is the app name read through the
     * application context.
     */
    private static String buildSphericalXml() {
        // XMLの作成
        String sphericalXml = "<?xml version=\"1.0\"?><rdf:SphericalVideo " +
                "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" ";
        sphericalXml += "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">";

        // ここで実際の値をセット
        sphericalXml += buildXmlElement("Spherical", "true");
        sphericalXml += buildXmlElement("Stitched", "true");
        sphericalXml += buildXmlElement("StitchingSoftware", AppUtil.getAppName(App.getAppContext()));
        sphericalXml += buildXmlElement("ProjectionType", "equirectangular");

        sphericalXml += "</rdf:SphericalVideo>";

        return sphericalXml;
    }

    /**
     * Values are inserted without escaping, e.g. ("Stitched", "true") gives
     * <GSpherical:Stitched>true</GSpherical:Stitched>.
     */
    private static String buildXmlElement(String name, String value) {
        return "<GSpherical:" + name + ">" + value + "</GSpherical:" + name + ">";
    }

    // 各トラックのチャンクオフセットをoffset分ずらす
    private void shiftChunkOffsets(IsoFile movie, long offset) {
        Pair2<List<Box>, Boolean> result = findChunkOffsetBoxes(movie);

        List<Box> chunkOffsetBoxes = result.first;
        boolean is64BitMovie = result.second;

        for (Box chunkOffsetBox : chunkOffsetBoxes) {
            // Each table box is replaced by a new one: it is removed from a copy of its parent's
            // child list, the new box is appended at the end, and the parent's list is swapped;
            // with a growth of 120 bytes an offset of 4096 becomes 4216.
            List<Box> boxes = new LinkedList<>(chunkOffsetBox.getParent().getBoxes());

            boxes.remove(chunkOffsetBox);
            long[] offsets = ((ChunkOffsetBox) chunkOffsetBox).getChunkOffsets();

            for (int i = 0; i < offsets.length; i++) {
                offsets[i] += offset;
            }

            // The replacement's 32- or 64-bit kind follows the flag from findChunkOffsetBoxes, so
            // it matches the box type that was found.
            ChunkOffsetBox replacement = ChunkOffsetBoxFactory.create(is64BitMovie);

            replacement.setChunkOffsets(offsets);

            boxes.add(replacement);
            chunkOffsetBox.getParent().setBoxes(boxes);
        }
    }

    // ファイルをコピー
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();

        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);

        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static boolean deleteFile(Uri uri) {
        File f = new File(uri.getPath());
        return f.delete();
    }

    private Pair2<List<Box>, Boolean> findChunkOffsetBoxes(IsoFile movie) {
        // stco boxes are looked up under every trak; co64 is searched, and the 64-bit flag set,
        // only when no trak has an stco box.
        List<Box> chunkOffsetBoxes = Path.getPaths(movie, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        boolean is64BitMovie = false;
        if (chunkOffsetBoxes.size() == 0) {
            chunkOffsetBoxes = Path.getPaths(movie, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/co64[0]");
            is64BitMovie = true;
        }

        return new Pair2<List<Box>, Boolean>(chunkOffsetBoxes, is64BitMovie);
    }

    public void writeMetadata(String originalFilePath) throws IOException {
        IsoFile original = null;
        FileOutputStream output = null;
        File originalCopy = null;
        try {
            // 元ファイルを確認する
            File originalFile = new File(originalFilePath);

            // The file must exist and be writable; otherwise FileNotFoundException or
            // IllegalStateException is thrown before anything is copied.
            if (originalFile.exists() == false) {
                throw new FileNotFoundException("File " + originalFilePath + " not exists");
            }

            if (originalFile.canWrite() == false) {
                throw new IllegalStateException("No write permissions to file " + originalFilePath);
            }

            // コピーして、これにUUID付きUserBoxを設定する
            originalCopy = File.createTempFile("ChangeMetaData", "");
            // The tree is parsed from the copy so the original can be truncated and rewritten
            // below while sample data is still read from the copy, which is why the copy is
            // deleted only in finally, after original is closed.
            copyFile(originalFile, originalCopy);

            // コピーしたファイルを読み込みパースする
            original = new IsoFile(originalCopy.getAbsolutePath());

            // /moov/trak/でmoovから配下を検索
            TrackBox trakBox = (TrackBox) Path.getPath(original, "/moov/trak");
            // Compared with sizeAfter to get the number of bytes the user box adds; since moov
            // contains the trak, the file grows by the same amount.
            long sizeBefore = trakBox.getSize();

            // ユーザータイプのUUID
            String uuid = "ffcc8263f8554a938814587a02521fdd";

            // UUID付きのUserBoxを作る
            final UserBox udta = new UserBox(AppUtil.hexToBytes(uuid));

            // 上記uuid部分にXMLの情報を書き込みます
            udta.setData(buildSphericalXml().getBytes());

            // uuidのBOxをトラックに追加します
            trakBox.addBox(udta);

            long sizeAfter = trakBox.getSize();
            // moovがmdatより前にある場合、増えたサイズ分チャンクオフセットをずらす
            if (isMoovBeforeMdat(original)) {
                // Offsets only move when mdat follows moov; e.g. a 300-byte user box shifts every
                // chunk offset by 300.
                shiftChunkOffsets(original, sizeAfter - sizeBefore);
            }

            // Opening this stream truncates the original file; the modified tree is then written
            // in full through its channel.
            output = new FileOutputStream(originalFile);
            FileChannel fco = output.getChannel();
            original.getBox(fco);
        } finally {
            closeQuietly(original);
            closeQuietly(output);
            if (originalCopy != null) {
                deleteFile(Uri.fromFile(originalCopy));
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // 後片付けのみ
            }
        }
    }

    public boolean isMoovBeforeMdat(IsoFile movie) {
        // Throws on more than one mdat or any moof box, then scans the top-level boxes in order
        // and answers by whichever of mdat and moov comes first; having neither also throws.
        if (Path.getPaths(movie, "mdat").size() > 1) {
            throw new RuntimeException("mdatが複数あります ");
        }
        if (Path.getPaths(movie, "moof").size() > 0) {
            throw new RuntimeException("断片化した動画ファイルです");
        }
        for (Box box : movie.getBoxes()) {
            if ("mdat".equals(box.getType())) {
                return false;
            }
            if ("moov".equals(box.getType())) {
                return true;
            }
        }
        throw new RuntimeException("何かしらのエラー");
    }
}
