/*
 * Supplies the vertex and fragment shader sources. It fetches Base64 text from native methods in
 * the cmrenderer library, which is loaded when the class initializes, and decodes it with the
 * platform default charset.
 */
package jp.co.galrotra.daction360.renderer.opengl;

import android.util.Base64;

public class NDKShaderLoader {
    static {
        System.loadLibrary("cmrenderer");
    }
    private static String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }
    private static native String dc3000EquirectangularFragmentOES();
    private static native String dc3000EquirectangularVertex();
    public static String getFragmentShader() {
        return decodeBase64(dc3000EquirectangularFragmentOES());
    }
    public static String getVertexShader() {
        return decodeBase64(dc3000EquirectangularVertex());
    }
}
