/*
 * Dialog whose layout comes from the constructor, with a cancel button and a confirm button.
 * Confirm launches the app of a fixed package if it is installed, or otherwise shows a toast
 * asking the user to install it. The dialog closes in either case.
 */
package com.elriza.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elriza.yhb.R;

public class ShareDialog extends Dialog implements View.OnClickListener{

    private Button confirmButton;
    private Button cancelButton;
    Context context;
    /**
     * Resource passed to setContentView in onCreate; the constructor without resId leaves it 0.
     */
    int layoutResID;
    private int flags;

    public final static int CODE_DEFAULT = 1000;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * @param resId 弹窗的布局文件
     */
    public ShareDialog(Context context, int resId) {
        super(context);
        this.context = context;
        this.layoutResID = resId;
    }

    public ShareDialog(Context context,int theme,int resId) {
        super(context, theme);
        this.context = context;
        this.layoutResID = resId;
    }

    /**
     * @param theme 弹窗主题
     * @param resId 弹窗的布局文件
     */
    public ShareDialog(Context context,int theme, int resId, int code) {
        super(context,theme);
        this.flags = code;
        this.context = context;
        this.layoutResID = resId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        // The layout must define views with the ids confirm_btn and cancel_btn; if either is
        // missing, its lookup gives null and the calls that follow throw.
        confirmButton =  findViewById(R.id.confirm_btn);
        cancelButton =  findViewById(R.id.cancel_btn);
        // Both buttons get the same text color set in code, which overrides any color from the
        // layout.
        confirmButton.setTextColor(0xff1e90ff);
        cancelButton.setTextColor(0xff1e90ff);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel_btn:
                this.dismiss();
                break;
            case R.id.confirm_btn:
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and that case takes the toast branch.
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (intent != null) {
                    getContext().startActivity(intent);
                }else{
                    Toast.makeText(getContext(),"哟，赶紧下载微信吧",Toast.LENGTH_LONG).show();
                }
                // Reached in both branches, after the launch or the toast.
                this.dismiss();
                break;
        }
    }
}
