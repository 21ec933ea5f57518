// Stand-in for the Alipay-style password keypad library's PasswordKeypad (com.mock.alipay): a dialog at the
// bottom of the screen with one box per digit, a message line, a "forgot password" link and a 0-9 keypad
// with a delete key. When every digit is typed it hands the password to its listener and waits for the
// caller's verdict (showResult / setSuccess).
package com.mock.alipay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasswordKeypad extends DialogFragment {

    private int passwordLength = 6;
    private KeypadListener listener;
    private final StringBuilder password = new StringBuilder();
    private boolean waiting;
    private TextView[] boxes;
    private TextView messageView;

    public void setPasswordLength(int length) {
        passwordLength = length;
    }

    public void setKeypadListener(KeypadListener listener) {
        this.listener = listener;
    }

    /** The caller's verdict on a typed password: a wrong one shows the message and lets the user retype. */
    public void showResult(boolean correct, String message) {
        if (correct) {
            setSuccess(true);
            return;
        }
        password.setLength(0);
        waiting = false;
        showMessage(message, Color.rgb(229, 57, 53));
        refreshBoxes();
    }

    /** With true, shows success and reports it to the listener; with false, lets the user retype. */
    public void setSuccess(boolean success) {
        if (!success) {
            reset();
            return;
        }
        waiting = true;
        showMessage("支付成功", Color.rgb(67, 160, 71));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    /** Clears the typed digits and the message. */
    public void reset() {
        password.setLength(0);
        waiting = false;
        showMessage("", Color.GRAY);
        refreshBoxes();
    }

    private void showMessage(String message, int color) {
        if (messageView != null) {
            messageView.setText(message);
            messageView.setTextColor(color);
        }
    }

    private void refreshBoxes() {
        if (boxes == null) {
            return;
        }
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setText(i < password.length() ? "●" : "");
        }
    }

    private void type(String key) {
        if (waiting) {
            return;
        }
        if (key == null) {
            if (password.length() > 0) {
                password.setLength(password.length() - 1);
            }
        } else if (password.length() < passwordLength) {
            password.append(key);
        }
        showMessage("", Color.GRAY);
        refreshBoxes();
        if (password.length() == passwordLength) {
            waiting = true;
            if (listener != null) {
                listener.onPasswordComplete(password.toString());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        password.setLength(0);
        waiting = false;
        android.content.Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout titleBar = new LinearLayout(context);
        Button close = new Button(context);
        close.setText("×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        TextView title = new TextView(context);
        title.setText("请输入支付密码");
        title.setGravity(Gravity.CENTER);
        titleBar.addView(close);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        root.addView(titleBar);

        LinearLayout boxRow = new LinearLayout(context);
        boxes = new TextView[passwordLength];
        for (int i = 0; i < passwordLength; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(Color.rgb(238, 238, 238));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (44 * density), 1f);
            params.setMargins(2, 2, 2, 2);
            boxRow.addView(box, params);
            boxes[i] = box;
        }
        root.addView(boxRow);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView);

        TextView forget = new TextView(context);
        forget.setText("忘记密码？");
        forget.setTextColor(Color.rgb(30, 136, 229));
        forget.setGravity(Gravity.END);
        forget.setPadding(0, pad / 2, 0, pad / 2);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onForgetPassword();
                }
            }
        });
        root.addView(forget);

        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "删除"};
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                root.addView(row);
            }
            final String label = labels[i];
            Button key = new Button(context);
            key.setText(label);
            key.setEnabled(label.length() > 0);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    type("删除".equals(label) ? null : label);
                }
            });
            row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        refreshBoxes();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        boxes = null;
        messageView = null;
    }
}
