package jp.co.galrotra.daction360.activity.help.detail;

import android.os.Bundle;
import android.widget.TextView;

import jp.co.galrotra.daction360.R;

/**
 * Shows the terms of use, from the string resources, on the license screen's layout.
 */
public class UserPolicyActivity extends LicenseActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_text)).setText(R.string.string_help_user_policy);
		((TextView) findViewById(R.id.text_body)).setText(R.string.string_user_policy_text);
	}
}
