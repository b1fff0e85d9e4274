/*
 * Hour-and-minute picker that another thread drives through static fields. The caller sets the
 * time, the 12/24-hour format and a caller object, starts the activity, and waits on that object.
 * Picker changes are written straight into the static hour and minute. Set or Cancel records
 * updateTime, finishes, and calls notify on caller. The back key is consumed, so only those two
 * buttons close the screen.
 */
package ellefen.forms.uiHelpers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import ellefen.forms.R;

import java.util.Calendar;

/**
 * Time picker activity.
 */
public class Time extends AppCompatActivity {
    /**
     * Static fields hold both the starting values and the picked values, so they persist between
     * openings.
     */
    private static int mHour;
    private static int mMinute;

    private static boolean updateTime;
    private static boolean is24HFormat;
    private static Object caller;

    private TimePicker timePicker;

    /**
     * Whether the picked time should be applied.
     */
    public static boolean isUpdateTime() {
        return updateTime;
    }

    /**
     * Set whether the picked time should be applied.
     */
    public static void setUpdateDate(boolean value) {
        Time.updateTime = value;
    }

    /**
     * Get current hour for time picker.
     */
    public static int getHour() {
        return mHour;
    }

    /**
     * Set current hour for time picker.
     */
    public static void setHour(int value) {
        Time.mHour = value;
    }

    /**
     * Get current minute for time picker.
     */
    public static int getMinute() {
        return mMinute;
    }

    /**
     * Set current minute for time picker.
     */
    public static void setMinute(int value) {
        Time.mMinute = value;
    }

    /**
     * Get the second of the current system time.
     */
    public static int getSecond() {
        // Comes from the current system clock, since the picker has no seconds.
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /**
     * Get caller of Time event.
     */
    public static Object getCaller_2() {
        return caller;
    }

    /**
     * Set caller of time event.
     */
    public static void setCaller(Object value) {
        Time.caller = value;
    }

    /**
     * Set current time of time picker from an "HH:mm:ss" string.
     */
    public static void setTime(String value) {
        // Needs exactly three parts, and seconds are ignored: "14:05:30" gives hour 14 and minute
        // 5. "14:05", or a non-numeric part, falls back to the current time. Ranges are not
        // checked, so "25:00:00" sets hour 25.
        String[] splittedValue = value.split(":");
        if (splittedValue.length == 3) {
            try {
                mHour = Integer.parseInt(splittedValue[0]);
                mMinute = Integer.parseInt(splittedValue[1]);
            } catch (Exception ex) {
                setdefaultTime();
            }
        } else
            setdefaultTime();
    }

    /**
     * Set time picker format.
     */
    public static void setIs24HFormat(boolean mIs24HFormat) {
        Time.is24HFormat = mIs24HFormat;
    }

    /**
     * Set default time.
     */
    private static void setdefaultTime() {
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.time);
        timePicker = (TimePicker) findViewById(R.id.TimePicker);

        timePicker.setIs24HourView(is24HFormat);

        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);

        timePicker
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay,
                                              int minute) {
                        // Changes are stored right away, so after Cancel the fields still hold the
                        // last picked time; updateTime tells the caller whether to use it.
                        mHour = hourOfDay;
                        mMinute = minute;
                    }
                });

        ((Button) findViewById(R.id.msgButtonSet))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hiding the keyboard.
                        timePicker.clearFocus();
                        finish();
                        // The flag is written before notify, so the woken thread reads the final
                        // value; caller must be non-null.
                        Time.updateTime = true;
                        synchronized (caller) {
                            caller.notify();
                        }
                    }
                });

        ((Button) findViewById(R.id.msgButtonCancel))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        Time.updateTime = false;
                        synchronized (caller) {
                            caller.notify();
                        }
                    }
                });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Returns true only for back, which keeps the activity open. Other keys report unhandled
        // without calling super.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
