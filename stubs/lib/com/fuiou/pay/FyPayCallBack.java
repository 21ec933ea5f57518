// Stand-in for the Fuiou pay SDK's FyPayCallBack (com.fuiou.pay): how a payment's outcome comes back.
package com.fuiou.pay;

import android.os.Bundle;

public interface FyPayCallBack {

    /** The payment ended without a paid result (failed, refused or not made). */
    void onPayComplete(String resultCode, String resultMsg, Bundle bundle);

    /** The payment's result message, a quoted XML text with RESPONSECODE 0000 when paid. */
    void onPayBackMessage(String xml);
}
