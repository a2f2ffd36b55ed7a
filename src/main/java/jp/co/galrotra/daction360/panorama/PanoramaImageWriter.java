/*
 * Encodes a Bitmap as JPEG and embeds XMP metadata that marks it as a full equirectangular
 * panorama, writing the result to a stream the caller supplies. buildXmpString gets the XMP from
 * buildXmpMetadata using the bitmap's size and serializes it as RDF. Sanselan's JpegXmpRewriter
 * inserts that string into the JPEG bytes as it writes them to the stream. The stream is not
 * closed here.
 */
package jp.co.galrotra.daction360.panorama;

import android.graphics.Bitmap;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.impl.XMPSerializerRDF;
import com.adobe.xmp.options.SerializeOptions;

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
    private XMPMeta buildXmpMetadata(int width, int height) {
        // If this step throws XMPException, no metadata is built at all. The method returns null, and
        // buildXmpString turns that into an empty string.
        try {
            String namespace = "http://ns.google.com/photos/1.0/panorama/";
            // The GPano prefix is registered for this namespace in the XMP toolkit's global schema
            // registry before any property in it is set.
            XMPMetaFactory.getSchemaRegistry().registerNamespace(namespace, "GPano");
        } catch (XMPException e) {
            e.printStackTrace();
            return null;
        }

        XMPMeta xmpMeta = XMPMetaFactory.create();
        try {
            String ns = "http://ns.google.com/photos/1.0/panorama/";
            xmpMeta.setPropertyBoolean(ns ,"UsePanoramaViewer", true);
            xmpMeta.setProperty(ns ,"ProjectionType", "equirectangular");
            // Cropped area and full panorama get the same size with left and top 0, and all pose
            // angles are 0, so the image covers the whole panorama; a 4000x2000 bitmap gives 4000
            // and 2000 for both pairs.
            xmpMeta.setPropertyInteger(ns ,"CroppedAreaImageWidthPixels", width);
            xmpMeta.setPropertyInteger(ns ,"CroppedAreaImageHeightPixels", height);
            xmpMeta.setPropertyInteger(ns ,"FullPanoWidthPixels", width);
            xmpMeta.setPropertyInteger(ns ,"FullPanoHeightPixels", height);
            xmpMeta.setPropertyInteger(ns ,"CroppedAreaLeftPixels", 0);
            xmpMeta.setPropertyInteger(ns ,"CroppedAreaTopPixels", 0);
            xmpMeta.setPropertyDouble(ns ,"PoseHeadingDegrees", 0.0d);
            xmpMeta.setPropertyDouble(ns ,"PosePitchDegrees", 0.0d);
            xmpMeta.setPropertyDouble(ns ,"PoseRollDegrees", 0.0d);
        } catch (XMPException e) {
            e.printStackTrace();
            return null;
        }
        return xmpMeta;
    }

    private byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality; the whole JPEG is held in memory until the XMP
        // is inserted.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    private String buildXmpString(int imageWidth, int imageHeight) {
        ByteArrayOutputStream metaByteStream = new ByteArrayOutputStream();
        final SerializeOptions options = new SerializeOptions();
        final XMPSerializerRDF writer = new XMPSerializerRDF();

        XMPMeta xmpMeta = buildXmpMetadata(imageWidth, imageHeight);
        if (xmpMeta == null) {
            return "";
        }

        try {
            writer.serialize(xmpMeta, metaByteStream, options);
        } catch (XMPException e) {
            e.printStackTrace();
            return "";
        }
        // The serialized bytes become a String using the platform default charset.
        return metaByteStream.toString();
    }

    /**
     * 全天球画像をJPEG形式でXMPメタデータと併せて指定したストリームに書き込む
     * @param bitmap 書き込むBitmap
     * @param os 書き込み先のストリーム
     */
    public void writePanoramaJpeg(Bitmap bitmap, OutputStream os) throws IOException {
        // Width and height come from the same bitmap that was compressed, so the XMP sizes match
        // the JPEG. Failures below are printed and passed to the caller as IOException.
        byte[] jpgBytes = compressToJpeg(bitmap);

        String xmpString = buildXmpString(bitmap.getWidth(), bitmap.getHeight());
        org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter writer = new org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter();
        try {
            writer.updateXmpXml(jpgBytes, os, xmpString);
        } catch (org.apache.sanselan.ImageReadException e) {
            e.printStackTrace();
            throw new IOException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (org.apache.sanselan.ImageWriteException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

}
