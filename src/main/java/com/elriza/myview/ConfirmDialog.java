/*
 * Builds a rounded message dialog in code. It has a message row, a one-pixel rule and a row of two
 * equal-width buttons split by a divider. Both buttons and the divider start hidden. Each
 * set*Button call shows its button, installs its listener and recomputes the divider, so the
 * divider appears only once both buttons are set. Clicks never dismiss the dialog on their own, so
 * a listener must call dismiss to close it.
 */
package com.elriza.myview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with a cancel button on the left and a confirm button on the right. Each button runs
 * its listener; the listener decides whether the dialog is dismissed.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    private TextView messageText;
    private TextView cancelButton;
    private TextView confirmButton;
    private View buttonDivider;

    /**
     * All sizes are dp values times the screen density. For example, at density 2 the 280 dp width
     * becomes 560 px.
     */
    public ConfirmDialog(Context context) {
        super(context);
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        messageText = new TextView(context);
        messageText.setTextColor(0xFF333333);
        messageText.setTextSize(16);
        messageText.setGravity(Gravity.CENTER);
        int padding = (int) (20 * density);
        // Vertical padding is 28 dp against 20 dp at the sides, giving the message extra space
        // above and below.
        messageText.setPadding(padding, (int) (28 * density), padding, (int) (28 * density));
        layout.addView(messageText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(0xFFDDDDDD);
        // Height 1 is a raw pixel, so the rule stays one pixel thick at any density.
        layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        int buttonHeight = (int) (46 * density);
        cancelButton = createButton(context, 0xFF666666);
        // Zero width with weight 1 on each button splits the row evenly, whatever the text length.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, buttonHeight, 1));
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(0xFFDDDDDD);
        buttons.addView(buttonDivider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        confirmButton = createButton(context, 0xFFF25A29);
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, buttonHeight, 1));
        layout.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The content is fixed at 280 dp wide and wraps its height.
        setContentView(layout, new LinearLayout.LayoutParams(
                (int) (280 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners show instead of the default
            // window frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Until a button is set, neither shows.
        cancelButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        // The divider hides too; updateDivider shows it once both buttons are visible.
        buttonDivider.setVisibility(View.GONE);
    }

    private TextView createButton(Context context, int textColor) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16);
        button.setTextColor(textColor);
        // The view is made clickable here; the click listener is added later by setConfirmButton
        // or setCancelButton.
        button.setClickable(true);
        return button;
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Calling this again replaces both the text and the listener. With a null listener a click
     * does nothing and the dialog stays open.
     */
    public void setConfirmButton(String text, final ConfirmListener listener) {
        confirmButton.setText(text);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // Must follow the setVisibility call so the divider check sees this button as visible.
        updateDivider();
    }

    /**
     * The cancel counterpart of setConfirmButton, with the same replace and null rules.
     */
    public void setCancelButton(String text, final CancelListener listener) {
        cancelButton.setText(text);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        updateDivider();
    }

    /**
     * Same as setConfirmButton; setRightButton is another name for it.
     */
    public void setPositiveButton(String text, ConfirmListener listener) {
        setConfirmButton(text, listener);
    }

    /**
     * Same as setCancelButton; setLeftButton is another name for it.
     */
    public void setNegativeButton(String text, CancelListener listener) {
        setCancelButton(text, listener);
    }

    public void setRightButton(String text, ConfirmListener listener) {
        setConfirmButton(text, listener);
    }

    public void setLeftButton(String text, CancelListener listener) {
        setCancelButton(text, listener);
    }

    /**
     * The divider shows only when both buttons are visible. No method hides a button again, so
     * once both are set it stays shown.
     */
    private void updateDivider() {
        boolean both = cancelButton.getVisibility() == View.VISIBLE
                && confirmButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }
}
