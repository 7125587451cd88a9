/*
 * Shows the about layout and fills its version line with the version label resource, a space, and
 * the version name Device reports.
 */
package ir.dralevel.ultrapowersave.free;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ir.dralevel.system.Device;

/**
 * The app's name and version and the company's name, website and email.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText(getString(R.string.string_version) + " " + Device.getVersionName(this));
	}
}
