/*
 * Reads the job type once in onCreate and hides the fields that job does not use; the button then
 * checks the typed password against the stored one and writes the password and lock flags.
 */
package ir.dralevel.ultrapowersave.lockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.ToastEx;
import ir.dralevel.ultrapowersave.free.R;
import ir.dralevel.ultrapowersave.logic.C;
import ir.dralevel.ultrapowersave.logic.Project;

/**
 * The "type" extra picks the job: 0 sets a password and locks, 1 turns the lock off, 2 changes the
 * password, 3 unlocks the home screen. All but 0 first ask for the stored password.
 */
public class LockScreenActivity extends Activity {
	private static final String PASSWORD = "password";

	private int type;
	private EditText txtPassword;
	private EditText txtNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_screen);
		// With no extra the type is 3, the plain unlock.
		type = getIntent().getIntExtra("type", 3);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
		if (type == 0)
			txtPassword.setVisibility(View.GONE);
		if (type == 1 || type == 3)
			txtNewPassword.setVisibility(View.GONE);
	}

	public void onClick(View v) {
		PreferenceManager pm = new PreferenceManager(this);
		// Job 0 skips the check because its old-password field is hidden.
		if (type != 0 && !txtPassword.getText().toString().equals(pm.get(PASSWORD, ""))) {
			Project.toast(this, getString(R.string.wrong_password), ToastEx.ToastMode.Error);
			return;
		}
		switch (type) {
		case 0:
			// Job 0 sets both flags, so the lock is on and the home screen starts locked.
			pm.set(PASSWORD, txtNewPassword.getText().toString());
			pm.set(C.Fields.isLock, true);
			pm.set(C.Fields.isLocked, true);
			break;
		case 1:
			pm.set(C.Fields.isLock, false);
			break;
		case 2:
			pm.set(PASSWORD, txtNewPassword.getText().toString());
			break;
		case 3:
			pm.set(C.Fields.isLocked, false);
			break;
		}
		// Only a correct password gets here; a wrong one leaves the activity open with no result
		// set.
		setResult(RESULT_OK);
		finish();
	}
}
