/*
 * Fills an EditText with a date string: today's date when the listener is built, then the date
 * picked in a DatePickerDialog after each click. The picker always opens on the current date, not
 * on the date already in the field.
 */
package com.landavik;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

/**
 * A click listener that opens a date picker pop up and sets the chosen
 * {@link Date} as the value of the given {@link EditText}.
 */
public class DateClickListner implements View.OnClickListener {

    private EditText dateField;

    private DatePickerDialog.OnDateSetListener onDateSetListener;
    
    public DateClickListner(EditText edt) {
        this.dateField = edt;
        showDate(new Date());

        // Built once and shared by every dialog this listener opens.
        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker gives a zero-based month, for example 0 for January, and it is passed
                // to U.getDate as given.
                Date date = U.getDate(dayOfMonth, monthOfYear, year);
                showDate(date);
            }
        };
    }

    private void showDate(Date date) {
        dateField.setText(U.dateToISOString(date));
    }


    @Override
    public void onClick(View v) {
        Calendar c = Calendar.getInstance();

        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH);
        int curDay = c.get(Calendar.DAY_OF_MONTH);

        // Each click builds and shows a new dialog.
        new DatePickerDialog(v.getContext(), onDateSetListener, curYear, curMonth,
                curDay).show();
    }

}
