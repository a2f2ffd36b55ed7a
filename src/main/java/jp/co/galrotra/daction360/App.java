/*
 * Application subclass that, at process start, publishes itself as a static context, logs the user
 * ID, records the launch time and installs the default Realm. That Realm gets a migration that
 * upgrades the schema in order from the stored version.
 */
package jp.co.galrotra.daction360;

import android.app.Application;
import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import jp.co.galrotra.daction360.database.RealmConfig;
import jp.co.galrotra.daction360.util.device.AppLog;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();
    /**
     * Stays -1 until onCreate runs, so a negative value means the launch time is not yet known.
     */
    public static long launchTimeMillis = -1;


    private static Context instance;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the UserIdManager call below, which reads preferences through
        // getAppContext; before this point getAppContext returns null.
        instance = this;
        AppLog.info(TAG, "UserID: " + UserIdManager.getUserId());
        launchTimeMillis = System.currentTimeMillis();
        // Schema migration: step by step from the stored version
        RealmConfig.setDefaultRealmForUser(RealmConfig.getSchemaVersion(), new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                RealmSchema scheme = realm.getSchema();
                if (oldVersion == 0) {
                    scheme.create("GalleryManageData")
                            .addField("date", String.class)
                            .addField("label", String.class);
                    // Incrementing lets a version-0 store continue into the version-1 step in the
                    // same call, so one upgrade from 0 applies both changes.
                    oldVersion++;
                }
                if (oldVersion == 1) {
                    // The new field is REQUIRED, so existing rows need a value; the transform sets
                    // isInternal to true on every existing tVideoManagement object.
                    scheme.get("tVideoManagement")
                            .addField("isInternal", Boolean.TYPE, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setBoolean("isInternal", true);
                                }
                            });
                }
            }
        });
    }
}
