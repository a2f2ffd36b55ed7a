package jp.co.galrotra.daction360;

import android.app.Application;
import android.content.Context;

import io.realm.DynamicRealmObject;
import io.realm.a0;
import io.realm.f0;
import io.realm.g;
import io.realm.h;
import io.realm.h0;

import jp.co.galrotra.daction360.database.RealmConfig;
import jp.co.galrotra.daction360.util.device.AppLog;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();
    /**
     * Stays -1 until onCreate records the launch time.
     */
    public static long launchTimeMillis = -1;


    private static Context instance;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before getUserId below, which reaches preferences through getAppContext.
        instance = this;
        AppLog.info(TAG, "UserID: " + UserIdManager.getUserId());
        launchTimeMillis = System.currentTimeMillis();
        // Schema migration: step by step from the stored version
        RealmConfig.setDefaultRealmForUser(RealmConfig.getSchemaVersion(), new a0() {
            @Override
            public void a(g realm, long oldVersion, long newVersion) {
                h0 scheme = realm.v();
                if (oldVersion == 0) {
                    scheme.a("GalleryManageData")
                            .a("date", String.class)
                            .a("label", String.class);
                    // Incrementing lets a realm at version 0 continue into the next step in the
                    // same migration, so steps run in order from any stored version.
                    oldVersion++;
                }
                if (oldVersion == 1) {
                    scheme.b("tVideoManagement")
                            .a("isInternal", Boolean.TYPE, h.REQUIRED)
                            .a(new f0.c_2() {
                                @Override
                                public void a(DynamicRealmObject obj) {
                                    // Existing objects get true for the new required field.
                                    obj.setBoolean("isInternal", true);
                                }
                            });
                }
            }
        });
    }
}
