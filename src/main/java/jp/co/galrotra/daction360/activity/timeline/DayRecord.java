/*
 * Holds one timeline row: the day's date text, preformatted distance and duration strings, and the
 * thumbnails the adapter turns into that row's looping animation.
 */
package jp.co.galrotra.daction360.activity.timeline;

import java.util.List;

import jp.co.galrotra.daction360.activity.timeline.model.Thumbnail;

public class DayRecord {
    public String date;
    public String distance;
    public String duration;
    public List<Thumbnail> thumbnails;

    public DayRecord(String date, String distance, String duration,
            List<Thumbnail> thumbnails)
    {
        this.date = date;
        this.distance = distance;
        this.duration = duration;
        this.thumbnails = thumbnails;
    }
}
