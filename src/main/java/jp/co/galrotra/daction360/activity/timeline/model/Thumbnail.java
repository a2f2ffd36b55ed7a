package jp.co.galrotra.daction360.activity.timeline.model;

/**
 * One timeline thumbnail file: the absolute path of THUMBNAILS/yyyyMMdd/HHmmss.jpg.
 */
public class Thumbnail {
    public String path;
}
