// Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview): one to three linked wheels
// (the second lists the items under the first's choice, the third those under the second's); confirm
// reports the three chosen indexes to the listener.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String title = "";
        private int contentTextSize;
        private int option1;
        private int option2;
        private boolean cancelable = true;
        private String[] labels = {"", "", ""};

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentTextSize(int size) {
            contentTextSize = size;
            return this;
        }

        public Builder setSelectOptions(int option1, int option2) {
            this.option1 = option1;
            this.option2 = option2;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setLabels(String label1, String label2, String label3) {
            labels = new String[]{label1, label2, label3};
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final OnOptionsSelectListener listener;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<T> options1;
    private List<List<T>> options2;
    private List<List<List<T>>> options3;
    private final int selectedOption1;
    private final int selectedOption2;

    private OptionsPickerView(Builder builder) {
        super(builder.context);
        listener = builder.listener;
        setTitle(builder.title);
        setCancelable(builder.cancelable);
        setContentTextSize(builder.contentTextSize);
        NumberPicker.OnValueChangeListener relink = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                linkWheels();
            }
        };
        for (int i = 0; i < 3; i++) {
            wheels[i] = addWheel();
            wheels[i].setOnValueChangedListener(relink);
            if (builder.labels[i] != null && builder.labels[i].length() > 0) {
                TextView label = new TextView(context);
                label.setText(builder.labels[i]);
                wheelRow.addView(label);
            }
        }
        selectedOption1 = builder.option1;
        selectedOption2 = builder.option2;
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2) {
        setPicker(options1, options2, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        setWheelValues(wheels[0], names(options1));
        wheels[0].setValue(Math.min(selectedOption1, wheels[0].getMaxValue()));
        linkWheels();
        wheels[1].setValue(Math.min(selectedOption2, wheels[1].getMaxValue()));
        linkWheels();
    }

    private void linkWheels() {
        int first = wheels[0].getValue();
        boolean hasSecond = options2 != null && first < options2.size();
        wheels[1].setVisibility(options2 == null ? View.GONE : View.VISIBLE);
        setWheelValues(wheels[1], names(hasSecond ? options2.get(first) : null));
        int second = wheels[1].getValue();
        boolean hasThird = options3 != null && first < options3.size() && second < options3.get(first).size();
        wheels[2].setVisibility(options3 == null ? View.GONE : View.VISIBLE);
        setWheelValues(wheels[2], names(hasThird ? options3.get(first).get(second) : null));
    }

    private static String[] names(List<?> items) {
        if (items == null) {
            return new String[0];
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            // This stub always labels an item with String.valueOf, whereas the library's wheel
            // shows getPickerViewText() for an item that implements IPickerViewData and otherwise
            // uses the item's toString().
            names[i] = String.valueOf(items.get(i));
        }
        return names;
    }

    @Override
    protected void onSubmit() {
        if (listener != null && options1 != null && options1.size() > 0) {
            linkWheels();
            listener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue(), submitButton);
        }
    }
}
