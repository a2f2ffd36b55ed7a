/*
 * Hosts a ChangeDirectoryFragment in the R.id.container view of its layout.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import jp.co.galrotra.daction360.R;

public class ChangeAppDataDirectoryActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_app_data_directory);
        
        ChangeDirectoryFragment fragObj = new ChangeDirectoryFragment();
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the earlier instance and a second add would stack a duplicate.
        if (savedInstanceState == null) fragTrans.add(R.id.container, fragObj);
        fragTrans.commit();
    }
}
