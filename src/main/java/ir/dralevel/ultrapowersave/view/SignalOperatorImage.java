/*
 * Shows the phone's cell signal as an icon in a row with a text view. The constructor builds both
 * child views and registers a signal-strength listener. Each time the strength changes, that
 * listener's callback picks a level and an icon.
 */
package ir.dralevel.ultrapowersave.view;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.dralevel.ultrapowersave.free.R;

public class SignalOperatorImage extends LinearLayout {

    final ImageView signal;
    public int signalStrengthValue;
    final TextView batteryText;
    TelephonyManager tManager;

    public SignalOperatorImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        signal = new ImageView(context);
        batteryText = new TextView(context);

        batteryText.setPadding(10, 10, 10, 10);
        batteryText.setTextSize(18f);
        batteryText.setTextColor(context.getResources().getColor(android.R.color.white));

        // Add them to this view
        addView(signal);
        addView(batteryText);

        // Registering here means updates start as soon as the view is built; the listener is an
        // inner class so its callback can reach the image view directly.
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Register the listener for the telephony manager
        final AndroidPhoneStateListener phoneStateListener = new AndroidPhoneStateListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public class AndroidPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int level = -1;

            int asu = 0;
            // On CDMA the level is the raw dBm and asu stays 0, so the icon choice below lands on
            // the lowest bars.
            if (!signalStrength.isGsm())
                level = signalStrength.getCdmaDbm();
            else {
                asu = signalStrength.getGsmSignalStrength();
                // 99 means the strength is unknown
                int value = asu;
                if (asu == 99) {
                    value = -1;
                }
                if (value != -1) {
                    // Converts GSM ASU to dBm, e.g. asu 20 gives 20*2-113 = -73.
                    level = value * 2 - 113;
                }
            }

            signal.setImageLevel(level);

            // Buckets ASU into five icons, e.g. 20 falls in the third because it is under 22. The
            // unknown value 99 matches no branch, so the current icon is left unchanged.
            if (asu <= 7)
                signal.setImageResource(R.drawable.stat_sys_r_signal_0_cdma);
            else if (asu <= 15)
                signal.setImageResource(R.drawable.stat_sys_r_signal_1_cdma);
            else if (asu < 22)
                signal.setImageResource(R.drawable.stat_sys_r_signal_2_cdma);
            else if (asu < 29)
                signal.setImageResource(R.drawable.stat_sys_r_signal_3_cdma);
            else if (asu <= 31)
                signal.setImageResource(R.drawable.stat_sys_r_signal_4_cdma);
        }
    }

}
