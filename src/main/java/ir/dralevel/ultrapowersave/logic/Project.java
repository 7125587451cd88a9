/*
 * Static helpers that recolor icons, show toasts, toggle Wi-Fi, mobile data, Bluetooth and
 * location, and check the pro license. The recolor helpers set a color filter on the drawable they
 * are given and return that same drawable, so they can be chained. The license check rebuilds a
 * value from device identifiers on every call and compares it with the stored preference.
 */
package ir.dralevel.ultrapowersave.logic;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import ir.dralevel.common.EncDec;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.ToastEx;
import ir.dralevel.system.Device;
import ir.dralevel.ultrapowersave.free.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Project {
	public static Drawable convertToGrayscale(final Drawable drawable) {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns every pixel into a gray of matching luminance.
		matrix.setSaturation(0);

		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(cmcf);
		return drawable;
	}

	public static void toast(Context context, String msg, ToastEx.ToastMode toastMode) {
		ToastEx tx = new ToastEx(context, R.layout.toast_layout);
		tx.toast(msg, toastMode);
	}

	public static Drawable convertToInvert(final Drawable drawable) {
		// Each color channel becomes 255 minus its input, and alpha passes through unchanged; for
		// example red 200 becomes 55 and 0 becomes 255.
		float[] colorMatrix_Negative = { -1.0f, 0, 0, 0, 255, 0, -1.0f, 0, 0,
				255, 0, 0, -1.0f, 0, 255, 0, 0, 0, 1.0f, 0 };
		ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(
				colorMatrix_Negative);
		drawable.setColorFilter(colorFilter_Negative);
		return drawable;
	}

	public static void setWifi(final Context context, final boolean enabled) {
		final WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// The boolean returned by setWifiEnabled is ignored, so callers are not told whether the
		// change was accepted.
		wifi.setWifiEnabled(enabled);
	}

	// Calls the hidden setMobileDataEnabled method of the connectivity service through reflection
	public static void setMobileData(final Context context,
			final boolean enabled) {
		// Reads the manager's mService field, then looks up the method on that object's runtime
		// class. A failure at any step is caught below, and the method returns without telling the
		// caller.
		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class<?> conmanClass;

			conmanClass = Class.forName(conman.getClass().getName());

			final Field iConnectivityManagerField;

			iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);

			final Object iConnectivityManager;

			iConnectivityManager = iConnectivityManagerField.get(conman);

			final Class<?> iConnectivityManagerClass;

			iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod;
			setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled",
							Boolean.TYPE);

			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (final Exception e) {
			e.getMessage();
		}
	}

	public static boolean setBluetooth(boolean enable) {
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		final boolean isEnabled = bluetoothAdapter.isEnabled();
		// Acts only when the current state differs from the one requested; if they already match,
		// it returns true without calling the adapter.
		if (enable && !isEnabled) {
			return bluetoothAdapter.enable();
		} else if (!enable && isEnabled) {
			return bluetoothAdapter.disable();
		}

		return true;
	}

	public static void setGPS(final Context context, boolean enable) {
		// From KitKat the enable flag is ignored and the user is sent to the location settings
		// screen; older versions instead get a broadcast carrying the flag as the "enabled" extra.
		if (Device.getAPI() >= Build.VERSION_CODES.KITKAT) {
			context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} else {
			Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", enable);
			context.sendBroadcast(intent);
		}
	}

	public static String getProductKey(final Context context) {
		// For example, package "com.example.app" gives "com.example.app.googleplay".
		return context.getPackageName() + "."
				+ C.Constants.ProductKey;
	}

	public static boolean isPro(final Context context) throws Exception {
		boolean isPro = false;
		PreferenceManager pm = new PreferenceManager(context);
		// A missing key reads as the empty default, and only an exact match with this device's
		// getEncPro value counts as pro.
		String value = pm.get(C.Fields.isPro, "");
		if (getEncPro(context).equals(value))
			isPro = true;
		return isPro;
	}

	// Builds the device-bound value that marks the pro version as unlocked
	public static String getEncPro(final Context context) {
		String src = "" + Device.getIMEI(context);
		// The key mixes the API level with the device model and Android version through
		// EncDec.xorEnc; it must be non-empty whenever src is, or the modulo below divides by
		// zero.
		String key = EncDec.xorEnc(Device.getAPI(),
				Device.getDeviceModel() + Device.getAndroidVersion());
		String R = "";
		// Each IMEI character adds one chunk: the character at i*i mod n, the number 3*i*i, the
		// character at i*i*i mod n, and the key character at i*i mod the key length. For n = 15
		// and i = 4 that is the character at 1, then 48, then the character at 4.
		for (int i = 0; i < src.length(); i++) {
			R += "" + src.charAt(i * i % src.length()) + (i * 3) * i
					+ src.charAt(i * i * i % src.length())
					+ key.charAt(i * i % key.length());
		}
		return R;
	}
}
