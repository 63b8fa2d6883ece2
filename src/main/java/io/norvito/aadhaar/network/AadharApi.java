/*
 * Static factories for each call the app makes to the remote identity portals. Each method fills a
 * form map and hands it, with a page path or a full URL and a ResponseCallback, to RequestHelper,
 * which returns the Volley Request. The captcha methods instead return image URLs built from a
 * query string, to be loaded separately. Several portal forms stamp a formDate with the current
 * time in milliseconds. fetchDownloadForm clears cookies and pooled connections for the e-Aadhaar
 * host, so the later steps that post a CSRFToken to relative page names start from a new session.
 */
package io.norvito.aadhaar.network;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.Request;

import io.norvito.aadhaar.AadharApplication;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AadharApi {

    /**
     * Removes each cookie stored for the host and evicts all idle pooled OkHttp connections, then
     * issues a GET for the empty relative path. Any failure during the cleanup is only logged, and
     * the request is still built and returned.
     */
    public static Request fetchDownloadForm(ResponseCallback callback) {
        try {
            CookieStore cookieStore = AadharApplication.getCookieManager().getCookieStore();
            // Cookies are looked up and removed for this one host only; cookies for the other
            // portals remain.
            URI uri = new URI("https://eaadhaar.uidai.gov.in");
            List<HttpCookie> cookies = cookieStore.get(uri);
            for (HttpCookie cookie : cookies) {
                cookieStore.remove(uri, cookie);
            }
            NetworkRequestQueue.getOkHttpClient().connectionPool().evictAll();
        } catch (Exception e) {
            Log.d("AadharApi", "", e);
        }
        return RequestHelper.get("", callback);
    }

    /**
     * The CSRF token is posted back to get the captcha image page.
     */
    public static Request fetchDownloadCaptcha(String csrfToken, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("CSRFToken", csrfToken);
        return RequestHelper.post("captcha-image.html", params, callback);
    }

    /**
     * Each value is sent unchanged under the portal's upper-case field names. All arguments are
     * Strings, so callers must pass them in this exact order.
     */
    public static Request generateDownloadOtp(String aadharNum, String pinCode, String fullName, String mobile, String dateTime, String captchaChallenge, String csrfToken, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("EID", aadharNum);
        params.put("PINCODE", pinCode);
        params.put("NAME", fullName);
        params.put("MOBILE", mobile);
        params.put("DATETIME", dateTime);
        params.put("CAPTCHA", captchaChallenge);
        params.put("CSRFToken", csrfToken);
        return RequestHelper.post("genOTPByValidatingDetails.html", params, callback);
    }

    /**
     * aadhaarNumber chooses what was lost: true sends "uid", false sends "eid". otpToMobile
     * chooses the field name: the same emailOrMobileNum goes under "mobile" when true and "email"
     * when false.
     */
    public static Request generateFindAadhaarOtp(final String fullName, final boolean aadhaarNumber, final boolean otpToMobile, final String emailOrMobileNum, String captchaText, ResponseCallback callback) {
        String generateOtpUrl = "https://resident.uidai.net.in/find-uid-eid?p_p_id=losteiduid_WAR_losteiduidportlet&p_p_lifecycle=1&p_p_state=normal&p_p_mode=view&p_p_col_id=column-1&p_p_col_count=1&_losteiduid_WAR_losteiduidportlet_javax.portlet.action=lostEidUidMethod";
        Map<String, String> params = new ArrayMap<>();
        // formDate carries the current time in milliseconds as a decimal string.
        params.put("_losteiduid_WAR_losteiduidportlet_formDate", "" + System.currentTimeMillis());
        params.put("name", fullName);
        params.put("lostSelectionRadio", aadhaarNumber ? "uid" : "eid");
        params.put("_losteiduid_WAR_losteiduidportlet_captchaText", captchaText);
        params.put(otpToMobile ? "mobile" : "email", emailOrMobileNum);
        return RequestHelper.post(generateOtpUrl, params, callback);
    }

    /**
     * Posts the OTP to the same portlet as generateFindAadhaarOtp, with javax.portlet.action
     * verifyOTP instead of lostEidUidMethod.
     */
    public static Request verifyFindAadhaarOtp(String otp, ResponseCallback callback) {
        String verifyOtpUrl = "https://resident.uidai.net.in/find-uid-eid?p_p_id=losteiduid_WAR_losteiduidportlet&p_p_lifecycle=1&p_p_state=normal&p_p_mode=view&p_p_col_id=column-1&p_p_col_count=1&_losteiduid_WAR_losteiduidportlet_javax.portlet.action=verifyOTP";
        Map<String, String> params = new ArrayMap<>();
        params.put("otp", otp);
        params.put("_losteiduid_WAR_losteiduidportlet_formDate", "" + System.currentTimeMillis());
        return RequestHelper.post(verifyOtpUrl, params, callback);
    }

    /**
     * Only the CSRF token is posted; the portal's own page decides which number gets the OTP.
     */
    public static Request sendDownloadOtpToRegisteredNumber(String csrfToken, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("CSRFToken", csrfToken);
        return RequestHelper.post("sendOTPtoRegisteredMobile.html", params, callback);
    }

    /**
     * Returns a GET URL rather than a Request. Lifecycle 2 with resource id captchaImage selects
     * the captcha image of the status-check portlet.
     */
    public static String fetchAadharStatusCaptcha(ArrayList<Integer> bytesBuffer, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("p_p_id", "checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet");
        params.put("p_p_lifecycle", "2");
        params.put("p_p_state", "normal");
        params.put("p_p_mode", "view");
        params.put("p_p_resource_id", "captchaImage");
        params.put("p_p_cacheability", "cacheLevelPage");
        params.put("p_p_col_id", "column-1");
        params.put("p_p_col_count", "1");
        return "https://resident.uidai.net.in/check-aadhaar-status?" + RequestHelper.getQueryString(params);
    }

    /**
     * Same image-URL pattern as fetchAadharStatusCaptcha, but for the find-uid-eid portlet.
     */
    public static String findAadhaarStatusCaptcha() {
        Map<String, String> params = new ArrayMap<>();
        params.put("p_p_id", "losteiduid_WAR_losteiduidportlet");
        params.put("p_p_lifecycle", "2");
        params.put("p_p_state", "normal");
        params.put("p_p_mode", "view");
        params.put("p_p_resource_id", "captchaImage");
        params.put("p_p_cacheability", "cacheLevelPage");
        params.put("p_p_col_id", "column-1");
        params.put("p_p_col_count", "1");
        return "https://resident.uidai.net.in/find-uid-eid?" + RequestHelper.getQueryString(params);
    }

    /**
     * Lifecycle 1 with action checkAadharStatus submits the form. eid, dateTime and the captcha
     * text read from the image URL are posted with a fresh formDate.
     */
    public static Request getStatus(String enrollCode, String dateTime, String captcha, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("p_p_id", "checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet");
        params.put("p_p_lifecycle", "1");
        params.put("p_p_state", "normal");
        params.put("p_p_mode", "view");
        params.put("p_p_col_id", "column-1");
        params.put("p_p_col_count", "1");
        params.put("_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_javax.portlet.action", "checkAadharStatus");
        params.put("_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_formDate", "" + System.currentTimeMillis());
        params.put("eid", enrollCode);
        params.put("dateTime", dateTime);
        params.put("_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_captchaText", captcha);
        return RequestHelper.post("https://resident.uidai.net.in/check-aadhaar-status", params, callback);
    }

    /**
     * Posts the Aadhaar id and URN to the update-status portlet with action getURNStatus; unlike
     * the other portal forms, no formDate or captcha text is sent.
     */
    public static Request checkUpdateStatus(String aadharId, String urn, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("p_p_id", "ssup_update_status_WAR_ssup_update_statusportlet");
        params.put("p_p_lifecycle", "1");
        params.put("p_p_state", "normal");
        params.put("p_p_mode", "view");
        params.put("p_p_col_id", "column-1");
        params.put("p_p_col_count", "1");
        params.put("_ssup_update_status_WAR_ssup_update_statusportlet_javax.portlet.action", "getURNStatus");
        params.put("aadhaarId", aadharId);
        params.put("urn", urn);
        return RequestHelper.post("https://ssup.uidai.gov.in/check-status", params, callback);
    }

    /**
     * Like the other captcha URLs, plus a jspPage parameter naming the portlet's view page.
     */
    public static String getAadharLinkingStatusCaptchaUrl() {
        Map<String, String> params = new ArrayMap<>();
        params.put("p_p_id", "checkmapperstatus_WAR_checkmapperstatusportlet");
        params.put("p_p_lifecycle", "2");
        params.put("p_p_state", "normal");
        params.put("p_p_mode", "view");
        params.put("p_p_resource_id", "captchaImage");
        params.put("p_p_cacheability", "cacheLevelPage");
        params.put("p_p_col_id", "column-1");
        params.put("p_p_col_count", "1");
        params.put("_checkmapperstatus_WAR_checkmapperstatusportlet_jspPage", "/html/checkmapperstatus/view.jsp");
        return "https://resident.uidai.net.in/check-aadhaar-linking-status?" + RequestHelper.getQueryString(params);
    }

    /**
     * Lifecycle 1 with action checkMapperStatus submits uid and the captcha text, with a fresh
     * formDate.
     */
    public static Request checkLinkingStatus(String aadharNum, String captcha, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("p_p_id", "checkmapperstatus_WAR_checkmapperstatusportlet");
        params.put("p_p_lifecycle", "1");
        params.put("p_p_state", "normal");
        params.put("p_p_mode", "view");
        params.put("p_p_col_id", "column-1");
        params.put("p_p_col_count", "1");
        params.put("_checkmapperstatus_WAR_checkmapperstatusportlet_javax.portlet.action", "checkMapperStatus");
        params.put("_checkmapperstatus_WAR_checkmapperstatusportlet_formDate", "" + System.currentTimeMillis());
        params.put("uid", aadharNum);
        params.put("_checkmapperstatus_WAR_checkmapperstatusportlet_captchaText", captcha);
        return RequestHelper.post("https://resident.uidai.net.in/check-aadhaar-linking-status", params, callback);
    }

    /**
     * Every '/' is dropped, so 1234/5678/9012 is sent as 123456789012. The number is then posted
     * with a fixed access_token to an external status API, not a portal page.
     */
    public static Request checkBankAndLpgLinkingStatus(String aadhaarNumber, ResponseCallback callback) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < aadhaarNumber.length(); i++) {
            char c = aadhaarNumber.charAt(i);
            if (c != '/') {
                s.append(c);
            }
        }
        String url = "https://indane.co.in/mobile_api_coded/check_aadhaar_status/aadhaarreportapi.php";
        Map<String, String> params = new ArrayMap<>();
        params.put("access_token", "ACCESS_TOKEN_PLACEHOLDER");
        params.put("aadhaarno", s.toString());
        return RequestHelper.post(url, params, callback);
    }
}
