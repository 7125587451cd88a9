/*
 * Drives a quick-settings screen whose toggle buttons mirror Wi-Fi, Bluetooth, mobile data and
 * GPS, with a brightness slider, a memory-clearing action and three lock-screen buttons. onResume
 * registers four broadcast receivers and then calls refreshView, which looks up the views,
 * restores brightness, snapshots running processes and draws each toggle. onStop unregisters those
 * receivers. onClick only asks Project to change a radio; redrawing a toggle is left to its
 * receiver or to the next refreshView. Brightness is shared through the "screenBrightness"
 * preference and GPS state through "IsEnableGPS".
 */
package ir.dralevel.ultrapowersave.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.ToastEx.ToastMode;
import ir.dralevel.ultrapowersave.libs.CommonLibrary;
import ir.dralevel.ultrapowersave.libs.ProcessDetailInfo;
import ir.dralevel.ultrapowersave.lockscreen.LockScreenActivity;
import ir.dralevel.ultrapowersave.logic.C;
import ir.dralevel.ultrapowersave.logic.Project;

import java.util.ArrayList;

/**
 * Settings screen with quick toggles for radios and GPS, a brightness slider, memory clearing and
 * the lock screen. Each toggle's tag is "1" when on and "0" when off. Its alpha ends at 1.0 when
 * on and C.Constants.ALFA (0.35) when off.
 */
public class SettingsActivity extends Activity
{
	/**
	 * These views are looked up in refreshView, not onCreate, so they stay null until the first
	 * onResume.
	 */
	ImageButton btnWIFI;
	ImageButton btnBluetooth;
	ImageButton btnMobileData;
	ImageButton btnGPS;
	SeekBar sbLight;
	/**
	 * Set in onCreate before refreshView reads its attributes, and set again on every slider
	 * change.
	 */
	Window window;
	/**
	 * Created on the first Clear Memory click and reused for later clicks.
	 */
	private Handler mHandler;
	ActivityManager mActivityManager = null;
	/**
	 * Filled by refreshView, so a memory clear kills processes from the list taken at the last
	 * resume, not a fresh one.
	 */
	private ArrayList<ProcessDetailInfo> mDetailList;

	/**
	 * The listener is attached after the first setProgress, so the first refresh does not fire it;
	 * later refreshes do fire it when the saved value differs from the current progress.
	 */
	OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			window = getWindow();
			window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			LayoutParams layout = window.getAttributes();
			PreferenceManager pm = new PreferenceManager(SettingsActivity.this);
			// Progress is scaled by 1/100, e.g. 40 becomes 0.4f.
			layout.screenBrightness = progress / (float) 100;
			// Stored under the same key that refreshView reads, so the level is reapplied on the
			// next resume.
			pm.set("screenBrightness", progress / (float) 100);
			window.setAttributes(layout);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		window = getWindow();
		window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_settings);
	}

	/**
	 * All steps share one try block, so an exception at any step silently skips every step after
	 * it, such as the lock buttons and the toggles.
	 */
	private void refreshView()
	{
		try
		{
			btnWIFI = (ImageButton) findViewById(R.id.btnWIFI);
			btnBluetooth = (ImageButton) findViewById(R.id.btnBluetooth);
			btnMobileData = (ImageButton) findViewById(R.id.btnMobileData);
			btnGPS = (ImageButton) findViewById(R.id.btnGPS);
			sbLight = (SeekBar) findViewById(R.id.sbLight);
			LayoutParams layout = window.getAttributes();
			PreferenceManager pm = new PreferenceManager(SettingsActivity.this);
			// With nothing saved, 0.4 is used and the slider shows 40.
			float bright = pm.get("screenBrightness", 0.4F);
			layout.screenBrightness = bright;
			window.setAttributes(layout);
			// The cast truncates rather than rounds the scaled value.
			sbLight.setProgress((int) (bright * 100));
			sbLight.setOnSeekBarChangeListener(onSeekBarChangeListener);
			mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			mDetailList = CommonLibrary.GetRunningProcess(SettingsActivity.this, mActivityManager);
			Button btnEnable = (Button) findViewById(R.id.btnEnable);
			Button btnDisable = (Button) findViewById(R.id.btnDisable);
			Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
			// Locked leaves only Disable and Change Password enabled; unlocked leaves only Enable.
			// Each disabled button fades to ALFA.
			boolean isLock = pm.get("isLock", false);
			if (isLock)
			{
				btnEnable.setEnabled(false);
				btnDisable.setEnabled(true);
				btnChangePassword.setEnabled(true);
				setAlpha(btnEnable, 1.0F, C.Constants.ALFA);
				setAlpha(btnDisable, C.Constants.ALFA, 1.0F);
				setAlpha(btnChangePassword, C.Constants.ALFA, 1.0F);
			}
			else
			{
				btnEnable.setEnabled(true);
				btnDisable.setEnabled(false);
				btnChangePassword.setEnabled(false);
				setAlpha(btnEnable, C.Constants.ALFA, 1.0F);
				setAlpha(btnDisable, 1.0F, C.Constants.ALFA);
				setAlpha(btnChangePassword, 1.0F, C.Constants.ALFA);
			}
			// Wi-Fi, Bluetooth and mobile data are drawn from live system state; GPS is drawn from
			// the stored flag.
			wifiView();
			bluetoothView();
			mobileDataView();
			gpsView();
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}

	@Override
	protected void onResume()
	{
		// Registered here and unregistered in onStop, so the toggles follow system changes only
		// while the screen is visible.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		registerReceiver(changeWifiReceiver, intentFilter);
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(changeBluetoothReceiver, filter);
		registerReceiver(mobileDataReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter filterGPS = new IntentFilter("android.location.GPS_ENABLED_CHANGE");
		registerReceiver(changeGPSReceiver, filterGPS);
		refreshView();
		super.onResume();
	}

	BroadcastReceiver changeWifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			wifiView();
		}
	};

	BroadcastReceiver mobileDataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mobileDataView();
		}
	};

	BroadcastReceiver changeBluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			bluetoothView();
		}
	};

	BroadcastReceiver changeGPSReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Expects a boolean "enabled" extra; an intent without extras or without that key
			// makes this line throw.
			final boolean isEnable = (Boolean) intent.getExtras().get("enabled");
			if (isEnable)
			{
				setAlpha(btnGPS, C.Constants.ALFA, 1.0F);
				btnGPS.setTag("1");
			}
			else
			{
				setAlpha(btnGPS, 1.0F, C.Constants.ALFA);
				btnGPS.setTag("0");
			}
		}
	};

	@Override
	protected void onStop()
	{
		unregisterReceiver(changeWifiReceiver);
		unregisterReceiver(changeBluetoothReceiver);
		unregisterReceiver(mobileDataReceiver);
		unregisterReceiver(changeGPSReceiver);
		super.onStop();
	}

	/**
	 * Dispatches by view id; each radio case only requests a change and does not redraw its
	 * button.
	 */
	@SuppressLint("HandlerLeak")
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnClearMemory:
				// The handler is made once; each click queues another message after 700 ms, so
				// repeated clicks run the kill and toast again.
				if (mHandler == null)
				{
					mHandler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							try
							{
								CommonLibrary.KillProcess(SettingsActivity.this, mDetailList,
										mActivityManager, true);
								// The toast text is the free_memory string followed by the
								// available memory measured after the kill.
								String text = getString(R.string.free_memory)
										+ CommonLibrary.MemoryToString(CommonLibrary.getAvaliableMemory(mActivityManager));
								Project.toast(SettingsActivity.this, text, ToastMode.Information);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					};
				}
				mHandler.sendEmptyMessageDelayed(0, 700);
				break;
			case R.id.btnWIFI:
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// The tag is refreshed from live state before it is read, so a missed broadcast
				// cannot invert the toggle.
				btnWIFI.setTag(wifiManager.isWifiEnabled() ? "1" : "0");
				try
				{
					// The tag is first set from the current state. A tag of "0" means Wi-Fi is off,
					// so it is switched on.
					if (btnWIFI.getTag().equals("0"))
						Project.setWifi(SettingsActivity.this, true);
					else
						Project.setWifi(SettingsActivity.this, false);
				}
				catch (Exception e)
				{
					e.getMessage();
				}
				break;
			case R.id.btnBluetooth:
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				boolean isEnabled = bluetoothAdapter.isEnabled();
				// Flips the adapter's current state. getDefaultAdapter returns null on devices
				// without Bluetooth, and the isEnabled call above then throws.
				Project.setBluetooth(!isEnabled);
				break;
			case R.id.btnMobileData:
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// Only DATA_CONNECTED counts as on; any other data state makes the click turn data
				// on.
				if (tm.getDataState() == TelephonyManager.DATA_CONNECTED)
					Project.setMobileData(SettingsActivity.this, false);
				else
					Project.setMobileData(SettingsActivity.this, true);
				break;
			case R.id.btnGPS:
				PreferenceManager p = new PreferenceManager(SettingsActivity.this);
				// The decision rests on the stored flag, not on the live provider state.
				boolean isEnable = p.get("IsEnableGPS", false);
				if (isEnable)
					Project.setGPS(SettingsActivity.this, false);
				else
					Project.setGPS(SettingsActivity.this, true);
				break;
			case R.id.btnEnable:
				// The "type" extra selects the lock-screen mode: 0 for Enable, 1 for Disable, 2
				// for Change Password. No result handler is defined here, so the buttons update
				// through onResume on return.
				Intent intentEnable = new Intent(SettingsActivity.this, LockScreenActivity.class);
				intentEnable.putExtra("type", 0);
				startActivityForResult(intentEnable, 1);
				break;
			case R.id.btnDisable:
				Intent intentDisable = new Intent(SettingsActivity.this, LockScreenActivity.class);
				intentDisable.putExtra("type", 1);
				startActivityForResult(intentDisable, 1);
				break;
			case R.id.btnChangePassword:
				Intent intentChangePassword = new Intent(this, LockScreenActivity.class);
				intentChangePassword.putExtra("type", 2);
				startActivityForResult(intentChangePassword, 1);
				break;
		}
	}

	private void bluetoothView()
	{
		// Same null-adapter case as the Bluetooth click.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean isEnabled = bluetoothAdapter.isEnabled();
		if (isEnabled)
		{
			setAlpha(btnBluetooth, C.Constants.ALFA, 1.0F);
			btnBluetooth.setTag("1");
		}
		else
		{
			setAlpha(btnBluetooth, 1.0F, C.Constants.ALFA);
			btnBluetooth.setTag("0");
		}
	}

	private void mobileDataView()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the same DATA_CONNECTED test as the click, so the shown state matches what a click
		// will toggle.
		if (tm.getDataState() == TelephonyManager.DATA_CONNECTED)
		{
			setAlpha(btnMobileData, C.Constants.ALFA, 1.0F);
			btnMobileData.setTag("1");
		}
		else
		{
			setAlpha(btnMobileData, 1.0F, C.Constants.ALFA);
			btnMobileData.setTag("0");
		}
	}

	private void wifiView()
	{
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
		{
			setAlpha(btnWIFI, C.Constants.ALFA, 1.0F);
			btnWIFI.setTag("1");
		}
		else
		{
			setAlpha(btnWIFI, 1.0F, C.Constants.ALFA);
			btnWIFI.setTag("0");
		}
	}

	private void gpsView()
	{
		PreferenceManager p = new PreferenceManager(this);
		// Defaults to off when the flag was never saved.
		boolean isEnable = p.get("IsEnableGPS", false);
		if (isEnable)
		{
			setAlpha(btnGPS, C.Constants.ALFA, 1.0F);
			btnGPS.setTag("1");
		}
		else
		{
			setAlpha(btnGPS, 1.0F, C.Constants.ALFA);
			btnGPS.setTag("0");
		}
	}

	/**
	 * fillAfter keeps the final alpha after the one-second fade, though the view's own alpha
	 * property is left unchanged. Each refresh replays the fade, e.g. an "on" toggle goes from
	 * ALFA to 1.0.
	 */
	private void setAlpha(View v, float alphaFrom, float alphaTo)
	{
		AlphaAnimation alpha = new AlphaAnimation(alphaFrom, alphaTo);
		alpha.setDuration(1000);
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		v.startAnimation(alpha);
	}
}
