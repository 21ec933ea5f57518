/*
 * A dialog whose layout a nested Builder makes in code. The setters only store text, resolving ids
 * at once, and listeners. create builds the view once and caches it, then adds a title, a message,
 * a rule and a row of whichever buttons have text. A button with a listener calls it with the
 * dialog and its button constant. Without a listener, it dismisses the dialog.
 */
package com.elriza.myview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The new-version dialog: a title, the version and its changes, and the update and later buttons.
 */
public class UpdateDialog extends Dialog {

    public UpdateDialog(Context context) {
        super(context);
    }

    /**
     * Builder state is read only in create. Setters called after the first create do not change
     * the dialog already built.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private UpdateDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The string is resolved here from the Builder's context, so the id must exist in its
         * resources.
         */
        public Builder setTitle(int titleId) {
            this.title = context.getString(titleId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null listener is allowed; the button then simply dismisses.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveText = context.getString(textId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getString(textId);
            this.negativeListener = listener;
            return this;
        }

        /**
         * Builds the dialog on the first call; later calls return the same dialog, so settings made
         * on one result (such as setCancelable) hold for the dialog that is shown.
         */
        public UpdateDialog create() {
            // Returning the cached dialog means all callers share one instance.
            if (dialog != null) {
                return dialog;
            }
            dialog = new UpdateDialog(context);
            // Must come before setContentView, or the window feature request fails.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (20 * density);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFFFFFFF);
            background.setCornerRadius(8 * density);
            layout.setBackground(background);

            TextView titleText = new TextView(context);
            titleText.setText(title);
            titleText.setTextSize(18);
            titleText.setTextColor(0xFF333333);
            titleText.setGravity(Gravity.CENTER);
            titleText.setPadding(padding, padding, padding, 0);
            layout.addView(titleText);

            TextView messageText = new TextView(context);
            messageText.setText(message);
            messageText.setTextSize(15);
            messageText.setTextColor(0xFF666666);
            // Half padding on top keeps the message close under the title.
            messageText.setPadding(padding, padding / 2, padding, padding);
            layout.addView(messageText);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            int buttonHeight = (int) (46 * density);
            // Negative is added first, so it sits on the left. A button without text is left out,
            // and a lone button takes the whole row because its weight is the only one.
            if (negativeText != null) {
                buttons.addView(createButton(negativeText, 0xFF666666, negativeListener, DialogInterface.BUTTON_NEGATIVE),
                        new LinearLayout.LayoutParams(0, buttonHeight, 1));
            }
            if (positiveText != null) {
                buttons.addView(createButton(positiveText, 0xFFF25A29, positiveListener, DialogInterface.BUTTON_POSITIVE),
                        new LinearLayout.LayoutParams(0, buttonHeight, 1));
            }
            // The rule goes in before the button row so it separates the buttons from the message.
            View line = new View(context);
            line.setBackgroundColor(0xFFDDDDDD);
            layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            layout.addView(buttons);

            // The width is fixed at 280 dp, as in ConfirmDialog.
            dialog.setContentView(layout, new LinearLayout.LayoutParams(
                    (int) (280 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window lets the rounded background corners show.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return dialog;
        }

        /**
         * Needs the dialog field set, which create does before calling this, so the click handler
         * always has a dialog to pass or dismiss.
         */
        private TextView createButton(String text, int textColor,
                                      final DialogInterface.OnClickListener listener, final int which) {
            TextView button = new TextView(context);
            button.setText(text);
            button.setTextSize(16);
            button.setTextColor(textColor);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // When a listener is given, the dialog stays open unless that listener
                        // closes it.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }
    }
}
