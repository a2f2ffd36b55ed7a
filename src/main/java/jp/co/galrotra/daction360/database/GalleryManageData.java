package jp.co.galrotra.daction360.database;

import io.realm.d0;
import io.realm.internal.o;
import io.realm.s0;

/**
 * Date and label are plain Strings with no primary key field and no format check. Nothing here
 * stops duplicate or malformed dates.
 */
public class GalleryManageData extends d0 implements s0 {
    public String date;
    public String label;

    /**
     * Injection runs only when the instance also implements o.
     */
    public GalleryManageData() {
        if (this instanceof o) {
            ((o) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }
}
