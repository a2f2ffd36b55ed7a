package jp.co.galrotra.daction360;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * A removable volume (an SD card) that the device lists after its own storage, as
 * Context.getExternalFilesDirs does on a phone; Robolectric's ContextImpl lists only the primary
 * one. Use with @Config(shadows = RemovableVolume.class); insert() mounts the volume for the test.
 */
@Implements(className = "android.app.ContextImpl")
public class RemovableVolume extends ShadowContextImpl {

    private static File volume;

    /** Mounts a removable volume and returns the app's files folder on it. */
    public static File insert(String packageName) {
        volume = new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/data/" + packageName + "/files");
        ShadowEnvironment.setExternalStorageRemovable(volume, true);
        return volume;
    }

    public static void eject() {
        volume = null;
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        if (volume == null) {
            return new File[] {primary};
        }
        return new File[] {primary, type == null ? volume : new File(volume, type)};
    }
}
