/*
 * Calls the helpers behind every server call directly: AesUtils turns a Base64 reply back into
 * JSON, SignUtils makes an MD5 signature from sorted values, DateUtils reformats dates,
 * MoneyFormatter cuts amounts and UrlBuilder appends an encoded query to ApiConstants.appBaseUrl.
 */
package com.elriza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elriza.config.ApiConstants;

import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The rules every server call rests on: reply decoding, request signing, dates, money and URLs. */
public class ReplyAndRequestRulesTest {

    /**
     * AesUtils.decrypt takes no key, so the first assertion holds only if it decrypts with this
     * same key.
     */
    private static final String APP_KEY = "YOUR_AES_KEY_16B";

    @Test
    public void replyEncryptedWithTheAppKeyDecodes_otherKeyGivesEmpty() throws Exception {
        String reply = "{\"code\":\"0\",\"message\":\"成功\"}";
        String base64 = Base64.getEncoder().encodeToString(AesUtils.encrypt(reply, APP_KEY));
        assertEquals(reply, AesUtils.decrypt(AesUtils.decodeBase64(base64)));
        // Line breaks inside the Base64 text are skipped.
        String wrapped = Base64.getMimeEncoder().encodeToString(AesUtils.encrypt(reply + reply, APP_KEY));
        // The MIME encoder wraps long output into lines, and doubling the reply makes the text
        // long enough that a break really appears, so the check below is not vacuous.
        assertTrue(wrapped.contains("\r\n"));
        assertEquals(reply + reply, AesUtils.decrypt(AesUtils.decodeBase64(wrapped)));

        String other = Base64.getEncoder().encodeToString(AesUtils.encrypt(reply, "0123456789abcdef"));
        // Text encrypted with another key does not throw here: decrypt reports the failure as an
        // empty string.
        assertEquals("", AesUtils.decrypt(AesUtils.decodeBase64(other)));
    }

    @Test
    public void signatureJoinsValuesInKeyOrder_andAParamNamedTokenWins() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", "2");
        params.put("amount", "100");
        // Seconds are read before and after signing; if the clock ticks over between them, the
        // signature matches one of the two.
        long before = System.currentTimeMillis() / 1000;
        String sign = SignUtils.signRequest(params, "u1", "t1");
        long after = System.currentTimeMillis() / 1000;
        // amount | pageNo | timestamp | token | userId
        assertTrue(sign.equals(SignUtils.md5Hex("100|2|" + before + "|t1|u1"))
                || sign.equals(SignUtils.md5Hex("100|2|" + after + "|t1|u1")));

        // The map's own token t2 replaces the t1 argument in the joined text, while userId still
        // comes from the argument.
        params.put("token", "t2");
        // Read only before signing, so now and now+1 cover a tick during the call.
        long now = System.currentTimeMillis() / 1000;
        String overridden = SignUtils.signRequest(params, "u1", "t1");
        assertTrue(overridden.equals(SignUtils.md5Hex("100|2|" + now + "|t2|u1"))
                || overridden.equals(SignUtils.md5Hex("100|2|" + (now + 1) + "|t2|u1")));
        // The well-known MD5 of hello, fixing md5Hex to 32 lowercase hex digits.
        assertEquals("5d41402abc4b2a76b9719d911017c592", SignUtils.md5Hex("hello"));
    }

    @Test
    public void datesAreReformatted_missingPatternGivesEmpty() {
        assertEquals("01月05日 10:20",
                DateUtils.formatDate("2024-01-05 10:20:30", "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm"));
        assertEquals("", DateUtils.formatDate("2024-01-05", null, "MM"));
        // An unparsable or empty date gives empty text.
        assertEquals("", DateUtils.formatDate("", "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm"));
        assertEquals("", DateUtils.formatDate("soon", "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm"));
    }

    @Test
    public void moneyKeepsTwoDecimalsByCuttingNotRounding() {
        assertEquals("12.50", MoneyFormatter.formatTwoDecimals("12.5", MoneyFormatter.MODE_TWO_DECIMALS));
        // 12.349 becomes 12.34, not 12.35: digits past the second decimal are dropped.
        assertEquals("12.34", MoneyFormatter.formatTwoDecimals("12.349", MoneyFormatter.MODE_TWO_DECIMALS));
        assertEquals("12.00", MoneyFormatter.formatTwoDecimals("12", MoneyFormatter.MODE_TWO_DECIMALS));
        assertEquals("12", MoneyFormatter.formatTwoDecimals("12.0", MoneyFormatter.MODE_INTEGER));
        assertEquals("0.00", MoneyFormatter.formatTwoDecimals("0", MoneyFormatter.MODE_TWO_DECIMALS));
        assertEquals("0", MoneyFormatter.formatTwoDecimals("", MoneyFormatter.MODE_INTEGER));
        // A double large enough for scientific notation in its toString is still printed as plain
        // digits.
        assertEquals("12345678901", MoneyFormatter.formatNumber(1.2345678901E10));
    }

    @Test
    public void urlsGetAQueryOnlyWhenThereAreParams() {
        assertEquals(ApiConstants.appBaseUrl + "a.do", UrlBuilder.buildUrl(null, "a.do"));
        assertEquals(ApiConstants.appBaseUrl + "a.do", UrlBuilder.buildUrl(new HashMap<String, String>(), "a.do"));
        HashMap<String, String> one = new HashMap<>();
        one.put("id", "7");
        assertEquals(ApiConstants.appBaseUrl + "a.do?id=7", UrlBuilder.buildUrl(one, "a.do"));
        // A value with '&', '=' and a space is encoded so it stays one parameter.
        one.put("id", "7&x=1 2");
        // The encoding matches form encoding: & is %26, = is %3D and the space becomes a plus
        // sign.
        assertEquals(ApiConstants.appBaseUrl + "a.do?id=7%26x%3D1+2", UrlBuilder.buildUrl(one, "a.do"));
    }
}
