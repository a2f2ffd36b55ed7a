package jp.co.galrotra.daction360.panorama;

import android.graphics.Bitmap;

import b.a.a.a.d_2;
import b.a.a.a.e;
import b.a.a.a.f;
import b.a.a.a.j.l;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 全天球画像に必要なXMPを生成して埋め込む */
public class PanoramaImageWriter {
    /**
     * 全天球画像用のXMPメタデータを作る
     * @param width 画像の幅
     * @param height 画像の高さ
     * @return XMPのメタデータ
     */
    private e buildXmpMetadata(int width, int height) {
        // If this step throws d_2, no metadata is built at all. The method returns null, and
        // buildXmpString turns that into an empty string.
        try {
            String namespace = "http://ns.google.com/photos/1.0/panorama/";
            f.b().a(namespace, "GPano");
        } catch (d_2 e) {
            e.printStackTrace();
            return null;
        }

        e xmpMeta = f.a();
        try {
            String ns = "http://ns.google.com/photos/1.0/panorama/";
            xmpMeta.a(ns ,"UsePanoramaViewer", true);
            xmpMeta.a(ns ,"ProjectionType", "equirectangular");
            // Cropped area and full panorama both take the bitmap's size, with zero left and top,
            // so the whole image is the full panorama. For example, a 5376x2688 bitmap gives 5376
            // and 2688 for both pairs.
            xmpMeta.a(ns ,"CroppedAreaImageWidthPixels", width);
            xmpMeta.a(ns ,"CroppedAreaImageHeightPixels", height);
            xmpMeta.a(ns ,"FullPanoWidthPixels", width);
            xmpMeta.a(ns ,"FullPanoHeightPixels", height);
            xmpMeta.a(ns ,"CroppedAreaLeftPixels", 0);
            xmpMeta.a(ns ,"CroppedAreaTopPixels", 0);
            // Heading, pitch and roll are all zero, so no pose rotation is declared.
            xmpMeta.a(ns ,"PoseHeadingDegrees", 0.0d);
            xmpMeta.a(ns ,"PosePitchDegrees", 0.0d);
            xmpMeta.a(ns ,"PoseRollDegrees", 0.0d);
        } catch (d_2 e) {
            e.printStackTrace();
            return null;
        }
        return xmpMeta;
    }

    private byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, and the whole encoded image is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    private String buildXmpString(int imageWidth, int imageHeight) {
        ByteArrayOutputStream metaByteStream = new ByteArrayOutputStream();
        final b.a.a.a.k.d_2 options = new b.a.a.a.k.d_2();
        final l writer = new l();

        e xmpMeta = buildXmpMetadata(imageWidth, imageHeight);
        if (xmpMeta == null) {
            // An empty string here is passed on as the XMP text, and the caller gets no other sign
            // of failure.
            return "";
        }

        try {
            writer.a(xmpMeta, metaByteStream, options);
        } catch (d_2 e) {
            e.printStackTrace();
            return "";
        }
        return metaByteStream.toString();
    }

    /**
     * 全天球画像をJPEG形式でXMPメタデータと併せて指定したストリームに書き込む
     * @param bitmap 書き込むBitmap
     * @param os 書き込み先のストリーム
     */
    public void writePanoramaJpeg(Bitmap bitmap, OutputStream os) {
        // Width and height come from the same bitmap that was compressed, so the XMP sizes match
        // the JPEG. Failures below are only printed and never reach the caller.
        byte[] jpgBytes = compressToJpeg(bitmap);

        String xmpString = buildXmpString(bitmap.getWidth(), bitmap.getHeight());
        d.a.a.e.a.d.f writer = new d.a.a.e.a.d.f();
        try {
            writer.a(jpgBytes, os, xmpString);
        } catch (d.a.a.a_2 e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (d.a.a.b_2 e) {
            e.printStackTrace();
        }
    }

}
