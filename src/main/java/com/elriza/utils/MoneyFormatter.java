/*
 * Turns money amounts into display text. formatTwoDecimals pads or cuts a value's decimal part to
 * two digits, or drops it when it is zero. setAmountText scales amounts above ten thousand or a
 * hundred million into 万 or 亿 and writes the number and unit into one or two TextViews, using
 * formatTwoDecimals for smaller amounts. formatNumber prints a Double without exponent or
 * grouping.
 */
package com.elriza.utils;

import android.util.Log;
import android.widget.TextView;

import java.text.NumberFormat;

public class MoneyFormatter {
    public static final int MODE_INTEGER = 0;
    public static final int MODE_TWO_DECIMALS = 1;

    /**
     * Works on String.valueOf of the input, so a Double 12.3 becomes "12.3" and then "12.30".
     * Extra decimals are cut off, not rounded, so "12.345" gives "12.34". The mode only matters
     * when there are no decimals or all of them are zero.
     */
    public static String formatTwoDecimals(Object loan_amount, int mode) {
        String money = String.valueOf(loan_amount);
        // The original object is compared with these strings, so only the String inputs "0" and ""
        // take this early return.
        if (loan_amount.equals("0") || loan_amount.equals("")) {
            if (mode == MODE_TWO_DECIMALS) {
                money = "0.00";
            } else {
                money = "0";
            }
            return money;
        }

        try {
            if (money.contains(".")) {
                String[] temp = money.split("\\.");
                // An all-zero fraction such as "5.00" gives "5.00" in two-decimal mode and "5" in
                // integer mode.
                if (Double.parseDouble(temp[1]) == 0) {
                    if (mode == MODE_TWO_DECIMALS) {
                        money = temp[0] + ".00";
                    } else {
                        money = temp[0];
                    }
                } else if (temp[1].length() == 1) {
                    money = temp[0] + "." + temp[1] + "0";
                } else {
                    money = temp[0] + "." + temp[1].substring(0, 2);
                }
            } else {
                if (mode == MODE_TWO_DECIMALS) {
                    money = money + ".00";
                }
            }
            return money;
        } catch (Exception e) {
            Log.i("lxx", "格式化两位小数时，发生了类型转换异常！");

            if (mode == MODE_TWO_DECIMALS) {
                money = "0.00";
            } else {
                money = "0";
            }
            return money;
        }
    }

    /**
     * 金额>1亿，则显示“XXXX亿”
     * 金额>1万，则显示“XXXX万”
     * 否则，显示金额原值，有小数时保留两位小数
     */
    public static void setAmountText(double amount, TextView txtMoney, TextView txtUnit) {
        String money = "";
        String[] temp = null;
        // The amount is divided by 10^8 and String.valueOf is split at the point, keeping at most
        // two decimals by cutting. For example, 123456789 becomes 1.23456789 and then "1.23". A
        // zero fraction leaves just the integer part.
        if (amount > 100000000) {
            money = String.valueOf(amount / 100000000);
            temp = money.split("\\.");
            if (Double.parseDouble(temp[1]) == 0) {
                money = temp[0];
            } else if (temp[1].length() == 1) {
                money = temp[0] + "." + temp[1] + "0";
            } else {
                money = temp[0] + "." + temp[1].substring(0, 2);
            }
            // With no separate unit view, the unit is appended to the number text. When a unit
            // view is given, the unit goes there instead.
            if (txtMoney != null) {
                if (txtUnit == null) {
                    money += "亿";
                }
                txtMoney.setText(money);
            }
            if (txtUnit != null) {
                txtUnit.setText("亿");
            }
        } else if (amount > 10000) {
            // Amounts above 10000, up to and including 100000000, use the same cutting with 万. For
            // example, 25000 becomes 2.5 and then "2.50".
            money = String.valueOf(amount / 10000);
            temp = money.split("\\.");
            if (Double.parseDouble(temp[1]) == 0) {
                money = temp[0];
            } else if (temp[1].length() == 1) {
                money = temp[0] + "." + temp[1] + "0";
            } else {
                money = temp[0] + "." + temp[1].substring(0, 2);
            }
            if (txtMoney != null) {
                if (txtUnit == null) {
                    money += "万";
                }
                txtMoney.setText(money);
            }
            if (txtUnit != null) {
                txtUnit.setText("万");
            }
        } else {
            // Amounts of 10000 or less are boxed to Double and formatted in integer mode with 元.
            // For example, 12.5 gives "12.50", but 100.0 gives "100".
            if (txtMoney != null) {
                if (txtUnit == null) {
                    txtMoney.setText(MoneyFormatter.formatTwoDecimals(amount, MODE_INTEGER) + "元");
                } else {
                    txtMoney.setText(MoneyFormatter.formatTwoDecimals(amount, MODE_INTEGER));
                }
            }
            if (txtUnit != null) {
                txtUnit.setText("元");
            }
        }
    }

    /**
     * @方法名:formatNumber
     * @功能描述: 将科学计算法数字转化到普通数字
     */
    public static String formatNumber(Double number) {
        if (number == null)
            return "";
        // getInstance uses the default locale, so the decimal separator follows the device. It
        // keeps at most three fraction digits, and 1.0E7 prints as "10000000".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        return nf.format(number);
    }
}
