// Stand-in for Android-PickerView's BasePickerView (com.bigkoo.pickerview): a dialog at the bottom of the
// screen with a cancel button, a title and a confirm button over a row of wheels (NumberPickers).
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public abstract class BasePickerView {

    protected final Context context;
    protected final LinearLayout wheelRow;
    protected Button submitButton;
    private final TextView titleView;
    private Dialog dialog;
    private boolean cancelable = true;
    private int contentTextSize;

    protected BasePickerView(Context context) {
        this.context = context;
        wheelRow = new LinearLayout(context);
        wheelRow.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
    }

    void setTitle(String title) {
        titleView.setText(title);
    }

    void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    void setContentTextSize(int size) {
        contentTextSize = size;
    }

    protected NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setWrapSelectorWheel(false);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker offers setTextSize only from API 29, so below that the builder's content
        // text size has no effect here, while the library's own wheels apply it on every API
        // level.
        if (contentTextSize > 0 && Build.VERSION.SDK_INT >= 29) {
            wheel.setTextSize(contentTextSize * context.getResources().getDisplayMetrics().scaledDensity);
        }
        wheelRow.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    /** Puts values on a wheel, keeping its index when it still fits. */
    protected static void setWheelValues(NumberPicker wheel, String[] values) {
        int keep = wheel.getValue();
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(values.length - 1, 0));
        wheel.setDisplayedValues(values.length == 0 ? new String[]{""} : values);
        wheel.setValue(Math.min(keep, wheel.getMaxValue()));
    }

    /** Called when the confirm button is pressed, before the dialog closes. */
    protected abstract void onSubmit();

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            LinearLayout bar = new LinearLayout(context);
            bar.setBackgroundColor(Color.parseColor("#f5f5f5"));
            Button cancelButton = new Button(context);
            cancelButton.setText("取消");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            submitButton = new Button(context);
            submitButton.setText("确定");
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmit();
                    dismiss();
                }
            });
            bar.addView(cancelButton);
            bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            bar.addView(submitButton);
            content.addView(bar);
            content.addView(wheelRow);
            dialog.setContentView(content);
            dialog.setCanceledOnTouchOutside(cancelable);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
