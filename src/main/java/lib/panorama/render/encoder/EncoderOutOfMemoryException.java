package lib.panorama.render.encoder;

/**
 * Reported by GlVideoRenderer when memory runs out while converting, so that no smaller size is
 * tried after it.
 */
public class EncoderOutOfMemoryException extends Exception {
    public EncoderOutOfMemoryException(Throwable cause) {
        super(cause);
    }
}
