// Stand-in for the Alipay-style password keypad library's listener (com.mock.alipay): what the keypad
// reports to its caller.
package com.mock.alipay;

public interface KeypadListener {

    /** The "forgot password" link was tapped. */
    void onForgetPassword();

    /** All digits are typed; the caller checks the password and answers with showResult or setSuccess. */
    void onPasswordComplete(CharSequence password);

    /** The caller reported the password right (setSuccess(true)). */
    void onSuccess();

    /** The keypad was closed without a result. */
    void onCancel();
}
