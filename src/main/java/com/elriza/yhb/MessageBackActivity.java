/*
 * Collects an email and feedback text, requiring both to be non-blank. On a valid submit it only
 * shows a confirmation toast and closes the screen; this code sends the input nowhere.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.elriza.utils.ToastUtils;

/**
 *意见反馈
 */
public class MessageBackActivity extends PermissionActivity implements View.OnClickListener{
    private RelativeLayout backLayout;
    private Button submitButton;
    private EditText emailInput;
    private  EditText storyInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_back);
        initViews();
    }
    private void initViews() {
        backLayout=(RelativeLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        emailInput=(EditText) findViewById(R.id.etEmail);
        storyInput=(EditText)findViewById(R.id.etStory);
        submitButton=(Button)findViewById(R.id.confirm);
        submitButton.setOnClickListener(this);
        // The feedback field accepts multiple lines and wraps instead of scrolling sideways, so
        // long text stays visible.
        storyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        storyInput.setSingleLine(false);
        storyInput.setHorizontallyScrolling(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:onBackPressed();
                break;
            case R.id.confirm:
                // Fields are checked in order, email first, and trimmed so whitespace alone counts
                // as empty; only the first missing field is reported.
                if(emailInput.getText().toString().trim().length()==0){
                    ToastUtils.showToast(this,"请先输入你的邮箱");
                }else if (storyInput.getText().toString().trim().length() == 0) {
                    ToastUtils.showToast(this,"请输入你的反馈意见");
                }else{
                    ToastUtils.showToast(this,"意见已提交");
                    finish();
                }
        }
    }
}
