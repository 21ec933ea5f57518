package com.elriza.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading dialog (a spinner over a short message) and the dp to px conversion.
 */
public class DialogUtil {

    /**
     * Creates the loading dialog without showing it; the caller shows and dismisses it around a
     * request.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = dip2px(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth(dip2px(context, 110));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC333333);
        background.setCornerRadius(dip2px(context, 8));
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dip2px(context, 40), dip2px(context, 40)));

        TextView tipText = new TextView(context);
        tipText.setText(msg);
        tipText.setTextColor(0xFFFFFFFF);
        tipText.setTextSize(14);
        tipText.setPadding(0, dip2px(context, 10), 0, 0);
        layout.addView(tipText);

        Dialog loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(layout);
        Window window = loadingDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Touching outside does not close it; back still does, unless the caller turns that off.
        loadingDialog.setCanceledOnTouchOutside(false);
        return loadingDialog;
    }

    public static Dialog createDialog(Context context, String msg) {
        return createLoadingDialog(context, msg);
    }

    /**
     * Creates the loading dialog and shows it at once.
     */
    public static Dialog showLoadingDialog(Context context, String msg) {
        Dialog loadingDialog = createLoadingDialog(context, msg);
        loadingDialog.show();
        return loadingDialog;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dpToPx(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    public static int dp2px(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }
}
