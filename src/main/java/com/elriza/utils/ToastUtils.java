/*
 * Shows a short toast centred on screen that uses a custom layout with the message in its title
 * TextView; show is a plain alias for showToast.
 */
package com.elriza.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elriza.yhb.R;

public class ToastUtils
{
    public static void showToast(Context context,String msg)
    {
        Toast toast = Toast.makeText(context,
                msg, Toast.LENGTH_SHORT);
        // Centred on both axes with zero x and y offsets.
        toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL,0,0);

        LayoutInflater inflater = LayoutInflater.from(context);
        // This layout replaces the default toast view, so the text passed to makeText is not what
        // appears; the message is set again on the layout's title view.
        View toastView = inflater.inflate(R.layout.toastciew2, null);

        TextView toastText = (TextView) toastView.findViewById(R.id.title);
        toastText.setText(msg);

        toast.setView(toastView);
        toast.show();
    }

    public static void show(Context context,String msg)
    {
        showToast(context, msg);
    }
}
