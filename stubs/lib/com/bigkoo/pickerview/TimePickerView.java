// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview): year, month and day wheels;
// confirm reports the chosen date to the listener.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {

    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The type is ignored, so this stub always shows year, month and day wheels, while the
         * library shows the wheels that the given type names.
         */
        public Builder setType(Type type) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final OnTimeSelectListener listener;
    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private final NumberPicker dayWheel;

    private TimePickerView(Builder builder) {
        super(builder.context);
        listener = builder.listener;
        yearWheel = addWheel();
        yearWheel.setMinValue(1900);
        yearWheel.setMaxValue(2100);
        monthWheel = addWheel();
        monthWheel.setMinValue(1);
        monthWheel.setMaxValue(12);
        dayWheel = addWheel();
        dayWheel.setMinValue(1);
        NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fitDays();
            }
        };
        yearWheel.setOnValueChangedListener(fitDays);
        monthWheel.setOnValueChangedListener(fitDays);
        setDate(Calendar.getInstance());
    }

    private void fitDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(yearWheel.getValue(), monthWheel.getValue() - 1, 1);
        dayWheel.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDate(Calendar date) {
        yearWheel.setValue(date.get(Calendar.YEAR));
        monthWheel.setValue(date.get(Calendar.MONTH) + 1);
        fitDays();
        dayWheel.setValue(date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onSubmit() {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(yearWheel.getValue(), monthWheel.getValue() - 1, dayWheel.getValue());
        if (listener != null) {
            listener.onTimeSelect(date.getTime(), submitButton);
        }
    }
}
