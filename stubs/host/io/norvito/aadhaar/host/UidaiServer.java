/*
 * Routes each request by its Host header and path after merging query and body parameters into one
 * map, in which a body value replaces a query value of the same name. The linking API answers JSON
 * before any session is made. For other requests, a missing or unknown JSESSIONID cookie gets a
 * new Session and a Set-Cookie header, and the work runs under that Session's lock. Captchas
 * checked through spendCaptcha are cleared on every check, right or wrong.
 */
package io.norvito.aadhaar.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the UIDAI portals (eaadhaar, resident, ssup) and the LPG/bank linking API, which
 * can't be reached here. It is reached as a proxy: https.proxyHost/Port point at a server that
 * answers CONNECT with TLS on a certificate for those hosts, issued by an authority that start()
 * makes the JVM trust. It answers from the resident records of a JSON file; captchas and OTPs are
 * made per session (the JSESSIONID cookie) and checked. lastCaptcha() and lastOtp() are what a
 * person reads from the image or the SMS.
 */
public class UidaiServer extends Dispatcher {
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001001001", "111101111101111", "111101111001111"};

    private static final String TRUST_STORE_PASSWORD = "stand-in";
    private static HandshakeCertificates sCertificates;

    private static final Logger LOGGER = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer mTunnel = new MockWebServer();
    private final JSONArray mResidents;
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final Random mRandom = new Random();
    private volatile String mLastCaptcha;
    private volatile String mLastOtp;

    private static class Session {
        String csrfToken;
        String captcha;
        String otp;
        String otpSentTo;
        JSONObject resident;
    }

    public UidaiServer(String residentsFile) throws IOException, JSONException {
        mResidents = new JSONArray(new String(Files.readAllBytes(Paths.get(residentsFile)),
                StandardCharsets.UTF_8));
    }

    /**
     * Starts the server and points the JVM's https proxy properties at it.
     */
    public void start() throws IOException {
        LOGGER.setLevel(Level.WARNING);
        mTunnel.useHttps(certificates().sslSocketFactory(), true);
        mTunnel.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        mTunnel.setDispatcher(this);
        mTunnel.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mTunnel.getPort()));
    }

    /**
     * The hosts' certificate, issued by an authority made once per JVM, which the JVM's trust store
     * (javax.net.ssl.trustStore) then names, as a device trusts an installed certificate.
     */
    private static synchronized HandshakeCertificates certificates() throws IOException {
        if (sCertificates == null) {
            HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0)
                    .commonName("UIDAI stand-in authority").build();
            HeldCertificate certificate = new HeldCertificate.Builder().signedBy(authority)
                    .commonName("uidai.gov.in")
                    .addSubjectAlternativeName("eaadhaar.uidai.gov.in")
                    .addSubjectAlternativeName("resident.uidai.net.in")
                    .addSubjectAlternativeName("ssup.uidai.gov.in")
                    .addSubjectAlternativeName("indane.co.in").build();
            File trustStore = File.createTempFile("uidai-stand-in", ".p12");
            trustStore.deleteOnExit();
            try (OutputStream out = new FileOutputStream(trustStore)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("authority", authority.certificate());
                store.store(out, TRUST_STORE_PASSWORD.toCharArray());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
            sCertificates = new HandshakeCertificates.Builder()
                    .heldCertificate(certificate, authority.certificate()).build();
        }
        return sCertificates;
    }

    public void stop() throws IOException {
        mTunnel.shutdown();
    }

    public String lastCaptcha() {
        return mLastCaptcha;
    }

    public String lastOtp() {
        return mLastOtp;
    }

    /**
     * Every connection to the tunnel starts with CONNECT, which turns it to TLS.
     */
    @Override
    public MockResponse peek() {
        // The mockwebserver Dispatcher's default peek() gives a KEEP_OPEN response; this one gives
        // UPGRADE_TO_SSL_AT_END, the same policy dispatch gives a CONNECT request.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String path = request.getPath();
        if (path == null) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, String> form = decode(path.contains("?") ? path.substring(path.indexOf('?') + 1) : "");
        form.putAll(decode(request.getBody().readUtf8()));
        if (path.contains("aadhaarreportapi.php")) {
            JSONObject resident = find("aadhaar", form.get("aadhaarno"));
            return resident == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(resident.optJSONObject("linking").toString());
        }
        MockResponse response = new MockResponse().setHeader("Content-Type", "text/html; charset=UTF-8");
        String sessionId = sessionId(request.getHeader("Cookie"));
        Session session = sessionId == null ? null : mSessions.get(sessionId);
        if (session == null) {
            sessionId = UUID.randomUUID().toString();
            session = new Session();
            mSessions.put(sessionId, session);
            response.addHeader("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        }
        synchronized (session) {
            String host = request.getHeader("Host");
            if (host.startsWith("eaadhaar.")) {
                return eaadhaar(path, form, session, response);
            } else if (host.startsWith("ssup.")) {
                JSONObject resident = find("aadhaar", form.get("aadhaarId"));
                boolean known = resident != null && resident.optString("urn").equals(form.get("urn"));
                return page(response, known ? "Status of URN " + form.get("urn") + ": "
                        + resident.optString("updateStatus") : "No update request matches this Aadhaar number and URN.");
            } else if ("captchaImage".equals(form.get("p_p_resource_id"))) {
                session.captcha = newCaptcha();
                return response.setHeader("Content-Type", "image/png").setBody(captchaImage(session.captcha));
            } else if (path.startsWith("/find-uid-eid")) {
                return findUidEid(form, session, response);
            } else if (path.startsWith("/check-aadhaar-status")) {
                if (!spendCaptcha(session, form.get("_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_captchaText"))) {
                    return page(response, "Please enter the correct captcha.");
                }
                JSONObject resident = find("eid", form.get("eid"));
                boolean known = resident != null
                        && resident.optString("enrolmentDateTime").equals(form.get("dateTime"));
                return page(response, known ? "Enrolment status: " + resident.optString("enrolmentStatus")
                        : "No enrolment matches this enrolment ID and date-time.");
            } else if (path.startsWith("/check-aadhaar-linking-status")) {
                if (!spendCaptcha(session, form.get("_checkmapperstatus_WAR_checkmapperstatusportlet_captchaText"))) {
                    return page(response, "Please enter the correct captcha.");
                }
                JSONObject resident = find("aadhaar", form.get("uid"));
                return page(response, resident == null ? "No record found for this Aadhaar number."
                        : "Aadhaar number is linked with bank: " + resident.optJSONObject("linking")
                        .optJSONObject("bank_data").optString("bank_name"));
            }
            return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse eaadhaar(String path, Map<String, String> form, Session session,
                                  MockResponse response) {
        if (path.equals("/")) {
            session.csrfToken = UUID.randomUUID().toString();
            session.captcha = null;
            session.resident = null;
            session.otp = null;
            return page(response, "<form method=\"post\"><input type=\"hidden\" name=\"CSRFToken\" value=\""
                    + session.csrfToken + "\"/></form>");
        }
        if (session.csrfToken == null || !session.csrfToken.equals(form.get("CSRFToken"))) {
            return response.setResponseCode(403);
        }
        if (path.equals("/captcha-image.html")) {
            session.captcha = newCaptcha();
            return response.setHeader("Content-Type", "text/plain").setBody(session.captcha);
        } else if (path.equals("/genOTPByValidatingDetails.html")) {
            session.resident = null;
            // The captcha stays with the session: the download sends it again.
            if (session.captcha == null || !session.captcha.equals(form.get("CAPTCHA"))) {
                return page(response, "Please enter the correct captcha.");
            }
            JSONObject resident = find("aadhaar", form.get("EID"));
            if (resident == null) {
                resident = find("eid", form.get("EID"));
                if (resident != null && !resident.optString("enrolmentDateTime").equals(form.get("DATETIME"))) {
                    resident = null;
                }
            }
            if (resident != null && resident.optString("name").equalsIgnoreCase(form.get("NAME").trim())
                    && resident.optString("pinCode").equals(form.get("PINCODE"))
                    && resident.optString("mobile").equals(form.get("MOBILE"))) {
                session.resident = resident;
                return page(response, "Details verified.");
            }
            return page(response, "The details do not match our records.");
        } else if (path.equals("/sendOTPtoRegisteredMobile.html")) {
            if (session.resident == null) {
                return page(response, "Please enter your details first.");
            }
            session.otp = newOtp();
            return page(response, "OTP has been sent to your registered mobile number ******"
                    + session.resident.optString("mobile").substring(6) + ".");
        } else if (path.equals("/downloadEAadhaar.html")) {
            boolean valid = session.resident != null && session.otp != null
                    && session.otp.equals(form.get("otpField")) && session.captcha.equals(form.get("imgText"));
            JSONObject resident = session.resident;
            session.otp = null;
            if (!valid) {
                return page(response, "The OTP is not valid. Please request a new one.");
            }
            return response.setHeader("Content-Type", "application/pdf").setBody(pdf(
                    "e-Aadhaar", "Name: " + resident.optString("name"), "Aadhaar: " + resident.optString("aadhaar"),
                    "PIN code: " + resident.optString("pinCode")));
        }
        return response.setResponseCode(404);
    }

    private MockResponse findUidEid(Map<String, String> form, Session session, MockResponse response) {
        if ("verifyOTP".equals(form.get("_losteiduid_WAR_losteiduidportlet_javax.portlet.action"))) {
            boolean valid = session.otp != null && session.otp.equals(form.get("otp"));
            if (valid) {
                session.otp = null;
            }
            return page(response, valid ? "The requested number has been sent to your "
                    + session.otpSentTo + "." : "Invalid OTP.");
        }
        if (!spendCaptcha(session, form.get("_losteiduid_WAR_losteiduidportlet_captchaText"))) {
            return page(response, "Please enter the correct captcha.");
        }
        boolean toMobile = form.containsKey("mobile");
        JSONObject resident = find(toMobile ? "mobile" : "email", toMobile ? form.get("mobile") : form.get("email"));
        if (resident == null || !resident.optString("name").equalsIgnoreCase(form.get("name").trim())) {
            return page(response, "No resident matches these details.");
        }
        session.otp = newOtp();
        session.otpSentTo = toMobile ? "mobile number" : "email ID";
        return page(response, "The OTP has been sent to your registered " + session.otpSentTo + ".");
    }

    private boolean spendCaptcha(Session session, String answer) {
        boolean right = session.captcha != null && session.captcha.equals(answer);
        session.captcha = null;
        return right;
    }

    /**
     * The resident whose field equals value; Aadhaar and enrolment numbers compare without slashes.
     */
    private JSONObject find(String field, String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < mResidents.length(); i++) {
            JSONObject resident = mResidents.optJSONObject(i);
            if (resident.optString(field).equals(value.replace("/", "").trim())) {
                return resident;
            }
        }
        return null;
    }

    private String newCaptcha() {
        mLastCaptcha = String.valueOf(10000 + mRandom.nextInt(90000));
        return mLastCaptcha;
    }

    private String newOtp() {
        mLastOtp = String.valueOf(100000 + mRandom.nextInt(900000));
        return mLastOtp;
    }

    private static String sessionId(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    return cookie.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static MockResponse page(MockResponse response, String body) {
        return response.setBody("<html><body>" + body + "</body></html>");
    }

    /**
     * The captcha's digits drawn in a 3x5 pixel font, each pixel 4x4, dark on white.
     */
    private static Buffer captchaImage(String captcha) {
        BufferedImage image = new BufferedImage(captcha.length() * 16 + 4, 28, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int c = 0; c < captcha.length(); c++) {
            String glyph = DIGITS[captcha.charAt(c) - '0'];
            for (int bit = 0; bit < 15; bit++) {
                if (glyph.charAt(bit) == '1') {
                    for (int i = 0; i < 16; i++) {
                        image.setRGB(4 + c * 16 + (bit % 3) * 4 + i % 4, 4 + (bit / 3) * 4 + i / 4, 0x202060);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Buffer().write(png.toByteArray());
    }

    /**
     * A one-page PDF with the given lines.
     */
    private static Buffer pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 20 120 Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("(", "").replace(")", "")).append(") Tj 0 -20 Td");
        }
        text.append(" ET");
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 150]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new Buffer().writeUtf8(pdf.toString());
    }
}
