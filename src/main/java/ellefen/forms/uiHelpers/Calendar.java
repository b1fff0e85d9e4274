/*
 * Runs a date-picking screen whose year, month and day live in static fields shared with the code
 * that opens it. The opener seeds the date with setCalendar or the setters, registers an object
 * with setCaller, starts the screen, and reads the result back through the getters and
 * isUpdateDate. Set checks the picked date and Cancel discards it. Each of them stores updateDate,
 * closes the screen and calls notify on the caller object, so a thread waiting on that object's
 * monitor can resume. setCaller must be given an object before either button is pressed, since
 * both buttons lock on it.
 */
package ellefen.forms.uiHelpers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import ellefen.forms.R;

public class Calendar extends AppCompatActivity {

    private String daysOfWeek[] = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
    /**
     * Month is zero-based, as java.util.Calendar and DatePicker use it, so January is 0.
     */
    private static int mYear;
    private static int mMonth;
    private static int mDay;
    /**
     * True after Set with a valid date and false after Cancel; the opener reads it once it has
     * been notified.
     */
    private static boolean updateDate;
    private static Object caller;

    private DatePicker datePicker;

    public static boolean isUpdateDate() {
        return updateDate;
    }

    public static void setUpdateDate(boolean updateDate) {
        Calendar.updateDate = updateDate;
    }

    public static int getYear() {
        return mYear;
    }

    public static void setYear(int mYear){
        Calendar.mYear = mYear;
    }

    public static int getMonth() {
        return mMonth;
    }

    public static void setMonth(int mMonth) {
        Calendar.mMonth = mMonth;
    }

    public static int getDay() {
        return mDay;
    }

    public static void setDay(int mDay) {
        Calendar.mDay = mDay;
    }

    public static Object getCaller_2() {
        return caller;
    }

    public static void setCaller(Object caller) {
        Calendar.caller = caller;
    }

	/**
	 * The month part is lowered by one to make it zero-based, so a month field of 1 is stored as
	 * 0. If there are not exactly three parts, or any part is not an integer, it falls back to
	 * today's date. That fallback also overwrites a year that was already parsed.
	 */
	public static void setCalendar(String calendar) {
        // expects a date in the form year-month-day
        String arr[] = calendar.split("-");
        if(arr.length == 3) {
            try {
                mYear = Integer.parseInt(arr[0]);
                mMonth = Integer.parseInt(arr[1]) - 1;
                mDay = Integer.parseInt(arr[2]);
            } catch(Exception ex) {
                setdefaultDate();
            }
        } else {
            setdefaultDate();
        }
    }

    private static void setdefaultDate() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        mYear = c.get(java.util.Calendar.YEAR);
        // MONTH is already zero-based here, so no adjustment is needed.
        mMonth = c.get(java.util.Calendar.MONTH);
        mDay = c.get(java.util.Calendar.DAY_OF_MONTH);
    }

	@Override
    public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            getWindow();
            setContentView(R.layout.calendar);

        datePicker = (DatePicker) findViewById(R.id.DatePicker);
        // The picker opens on the stored date, and every change is copied straight back into the
        // static fields.
        datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear= view.getYear();
                mMonth = view.getMonth();
                mDay = view.getDayOfMonth();
            }
        });

        final Button buttonSet = (Button) findViewById(R.id.msgButtonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePicker.clearFocus();
                java.util.Calendar dateEntered = java.util.Calendar.getInstance();
                // For example, month 1 with day 30 rolls over into the next month, so the MONTH
                // check below fails.
                dateEntered.set(mYear, mMonth, mDay);

                // a lenient calendar rolls an invalid date over, so any changed field marks it invalid
                boolean validDate = (dateEntered.get(java.util.Calendar.YEAR) == mYear) &&
                (dateEntered.get(java.util.Calendar.MONTH) == mMonth) &&
                (dateEntered.get(java.util.Calendar.DATE) == mDay);

                if (validDate){
                    finish();
                    // updateDate is written before notify so the waiting thread sees the new
                    // value.
                    updateDate=true;
                    synchronized (caller) {
                        caller.notify();
                    }
                } else {
                    MessageBox.show(Calendar.this, getText(R.string.calendar_message_invalid_date));
                }
            }
        });

        final Button buttonCancel = (Button) findViewById(R.id.msgButtonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                updateDate = false;
                synchronized (caller) {
                    caller.notify();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
        // Back is reported as handled without the default handling, so the screen closes through
        // Set or Cancel, which both notify the caller. Other keys are reported as not handled.
        if ( keyCode != KeyEvent.KEYCODE_BACK ) {
            return false;
        } else {
            return true;
        }
    }
}
