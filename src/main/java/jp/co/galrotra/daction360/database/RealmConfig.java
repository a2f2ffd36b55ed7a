/*
 * Sets up the app's default Realm database: a file named after the app label inside the documents
 * folder, a schema version supplied by the caller, and a migration hook that forwards only
 * upgrades to the caller's listener.
 */
package jp.co.galrotra.daction360.database;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

import java.io.File;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class RealmConfig {
	private static final String TAG = "a";
	
	/**
	 * Fixed at 2; setDefaultRealmForUser takes its version from its own argument, so the two agree
	 * only when a caller passes this value.
	 */
	public static long getSchemaVersion() {
		return 2;
	}
	
	/**
	 * Any exception, including a null sn failing to unbox, is printed and rethrown to the caller
	 * as an IllegalStateException, and the steps after the failure are skipped.
	 */
	public static void setDefaultRealmForUser(Long sn, final RealmMigration listener) {
		try {
			File file = new File(StorageUtils.getDocumentsPath(App.getAppContext()));
			if(!file.exists()) {
				file.mkdirs();
			}

			// Realm.init must run before a RealmConfiguration.Builder is created.
			Realm.init(App.getAppContext());
			RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
			builder.directory(file);

			// The name follows the app label loaded from the package manager, e.g. a label Foo
			// gives Foo.realm, so a different label opens a different file.
			String realmFileName = App.getAppContext().getApplicationInfo().
					loadLabel(App.getAppContext().getPackageManager()).toString() + ".realm";
			builder.name(realmFileName);
			builder.schemaVersion(sn.longValue());

			// Only upgrades reach listener: oldVersion 1 with newVersion 2 forwards, equal or
			// lower versions do nothing, and a null listener makes every migration a no-op.
			builder.migration(new RealmMigration() {
				@Override
				public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
					//マイグレーション処理で既に上限バージョンになっているかチェック
					if(oldVersion < newVersion) {
						if (listener != null)
							listener.migrate(realm, oldVersion, newVersion);
					}
				}
			});
			
			// Later Realm.getDefaultInstance() calls open with this configuration.
			Realm.setDefaultConfiguration(builder.build());
			
			AppLog.info(TAG, "setDefaultRealmForUser: " + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("setDefaultRealmForUser failed", e);
		}
	}
}
