/*
 * Stand-in for com.borax12.materialdaterangepicker's DatePickerDialog (a date range picker that
 * no registry here serves): the members CardsFragment calls. A dialog with two date pickers, from
 * and to, that hands the chosen range to its listener.
 */
package com.borax12.materialdaterangepicker.date;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** Months are zero-based, as in Calendar. */
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private final int[] start = new int[3];
    private final int[] end = new int[3];
    private boolean autoHighlight;
    private Calendar maxDate;

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth,
                                               int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = callback;
        dialog.start[0] = year;
        dialog.start[1] = monthOfYear;
        dialog.start[2] = dayOfMonth;
        dialog.end[0] = yearEnd;
        dialog.end[1] = monthOfYearEnd;
        dialog.end[2] = dayOfMonthEnd;
        return dialog;
    }

    /** With auto highlight the end can't be set before the start: the range stays whole. */
    public void setAutoHighlight(boolean autoHighlight) {
        this.autoHighlight = autoHighlight;
    }

    /** The last day that either end may be set to. */
    public void setMaxDate(Calendar calendar) {
        maxDate = calendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker to = new DatePicker(getActivity());
        final DatePicker from = new DatePicker(getActivity());
        if (maxDate != null) {
            from.setMaxDate(maxDate.getTimeInMillis());
            to.setMaxDate(maxDate.getTimeInMillis());
        }
        to.updateDate(end[0], end[1], end[2]);
        from.init(start[0], start[1], start[2], new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (autoHighlight) to.setMinDate(dayStart(year, monthOfYear, dayOfMonth));
            }
        });
        if (autoHighlight) to.setMinDate(dayStart(start[0], start[1], start[2]));
        // The two ends stack as labelled platform pickers in one scrolling view, where the
        // library's dialog shows a tab for each end over its own calendar view.
        addLabelled(content, "С", from);
        addLabelled(content, "По", to);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(content);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDateSet(DatePickerDialog.this, from.getYear(), from.getMonth(), from.getDayOfMonth(),
                                    to.getYear(), to.getMonth(), to.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void addLabelled(LinearLayout content, String label, DatePicker picker) {
        TextView text = new TextView(getActivity());
        text.setText(label);
        text.setPadding(48, 24, 48, 0);
        content.addView(text);
        content.addView(picker);
    }

    private static long dayStart(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTimeInMillis();
    }
}
