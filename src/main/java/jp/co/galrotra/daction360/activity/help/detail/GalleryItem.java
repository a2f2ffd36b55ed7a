/*
 * Copies the date and label strings out of a GalleryManageData record into plain public fields.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import jp.co.galrotra.daction360.database.GalleryManageData;

public class GalleryItem {

    public String date;
    public String label;

    GalleryItem(GalleryManageData galleryData)
    {
        this.date = galleryData.realmGet$date();
        this.label = galleryData.realmGet$label();

    }
}
