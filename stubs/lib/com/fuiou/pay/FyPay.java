// Stand-in for the Fuiou pay SDK's FyPay (com.fuiou.pay), a billing service that is not rebuilt here: it
// takes no money and answers every payment unpaid through onPayComplete, unless a test has called
// setPaidForTest(true), in which case it answers paid through onPayBackMessage.
package com.fuiou.pay;

import android.content.Context;
import android.os.Bundle;

public class FyPay {

    public static final String RESULT_UNPAID = "-1";

    private static boolean dev;
    private static boolean paidForTest;

    public static void setDev(boolean isDev) {
        dev = isDev;
    }

    public static void init(Context context) {
    }

    /** For tests only: makes the following payments answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void pay(Context context, Bundle bundle, FyPayCallBack callBack) {
        if (!paidForTest) {
            callBack.onPayComplete(RESULT_UNPAID, "支付未完成", bundle);
            return;
        }
        String xml = "<RESPONSE>"
                + "<VERSION>" + bundle.getString("mchnt_SDK_version", "") + "</VERSION>"
                + "<TYPE>" + bundle.getString("mchnt_sdk_type", "") + "</TYPE>"
                + "<RESPONSECODE>0000</RESPONSECODE>"
                + "<RESPONSEMSG>" + (dev ? "DEV " : "") + "SUCCESS</RESPONSEMSG>"
                + "<MCHNTCD>" + bundle.getString("mchnt_cd", "") + "</MCHNTCD>"
                + "<MCHNTORDERID>" + bundle.getString("mchnt_order_id", "") + "</MCHNTORDERID>"
                + "<ORDERID>" + bundle.getString("mchnt_order_id", "") + "</ORDERID>"
                + "<AMT>" + bundle.getString("mchnt_amt", "") + "</AMT>"
                + "<BANKCARD>" + bundle.getString("mchnt_bank_number", "") + "</BANKCARD>"
                + "<REM1></REM1><REM2></REM2><REM3></REM3>"
                + "<SIGNTP>" + bundle.getString("mchnt_sdk_signtp", "") + "</SIGNTP>"
                + "<SIGN></SIGN>"
                + "<VER>" + bundle.getString("mchnt_SDK_version", "") + "</VER>"
                + "</RESPONSE>";
        callBack.onPayBackMessage("\"" + xml + "\"");
    }
}
