package sdkserver;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the SDK's server (which can't be had here): one HTTP server on 127.0.0.1, run
 * in-process by the tests and the start command, answering every path the SDK's requests and pages
 * use. Games, their secrets, the config, update, menu, admins and customer replies come from the
 * data file sdkserver/data.json, where "{server}" stands for this server's address; accounts,
 * tokens, e-mail codes, events, receipts and uploads are kept in memory. Every request must carry
 * a known gameId and the SDK's signature: the MD5 of the values in key order, each followed by
 * "#", then the game's secret. A receipt counts only with the billing stand-in's signature of its
 * purchase.
 */
public class SdkServer extends NanoHTTPD {

    public static final String SETTING = "milavia.sdk.server";
    private static SdkServer sInstance;

    private final JSONObject mData;
    private final Random mRandom = new Random();
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final List<Map<String, String>> mEvents = new ArrayList<>();
    private final List<Map<String, String>> mReceipts = new ArrayList<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private int mNextUid = 1000;

    static class Account {
        String uid, userName, password, email, token, deviceId;
        final Map<String, String> linked = new HashMap<>();
    }

    private SdkServer() throws IOException {
        super("127.0.0.1", 0);
        try {
            mData = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /** Starts the server once per process and points the SDK at it through the setting. */
    public static synchronized SdkServer startOnce() throws IOException {
        if (sInstance == null) {
            sInstance = new SdkServer();
            System.setProperty(SETTING, sInstance.baseUrl());
        }
        return sInstance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The last code "mailed" to that address. */
    public synchronized String mailedCode(String email) {
        return mCodes.get(email);
    }

    public synchronized List<Map<String, String>> events() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<Map<String, String>> receipts() {
        return new ArrayList<>(mReceipts);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            if (Method.POST.equals(session.getMethod())) {
                session.parseBody(files);
            }
            String path = session.getUri();
            if (path.startsWith("/static/")) {
                byte[] file = resource(path.substring(1));
                return newFixedLengthResponse(Response.Status.OK, mime(path), new ByteArrayInputStream(file), file.length);
            }
            Map<String, String> p = new TreeMap<>(session.getParms());
            p.keySet().removeAll(files.keySet());
            JSONObject game = mData.getJSONObject("games").optJSONObject(String.valueOf(p.get("gameId")));
            if (game == null) {
                return json(fail("Unknown game"));
            }
            if (!sign(p, game.getString("secret")).equals(p.get("signature"))) {
                return json(fail("Bad signature"));
            }
            Response response = route(path, p, game, files);
            return response != null ? response : newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    static String sign(Map<String, String> sorted, String secret) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (!entry.getKey().equals("signature")) {
                text.append(entry.getValue()).append('#');
            }
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((text + secret).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    private Response route(String path, Map<String, String> p, JSONObject game, Map<String, String> files) throws Exception {
        switch (path) {
            case "/sdk/service-config.api":
                return json(ok("ok", data(game.getJSONObject("config"))));
            case "/sdk/service-updates.api":
                return json(ok("ok", data(game.getJSONObject("update"))));
            case "/sdk/service-init.api":
                return json(ok("ok", data(game.getJSONObject("menu"))));
            case "/sdk/stats.api":
                mEvents.add(p);
                System.out.println("[sdk-server] event " + p.get("action") + " " + p);
                return json(ok("ok", null));
            case "/sdk/service-customerLastTime.api": {
                Account account = byUid(p.get("uid"));
                String last = account == null ? "0" : mData.getJSONObject("customerReplies").optString(account.userName, "0");
                return json(ok("ok", new JSONObject().put("lastTms", last)));
            }
            case "/sdk/service-getName.api": {
                String name;
                do {
                    name = "player" + (100000 + mRandom.nextInt(900000));
                } while (byName(name) != null);
                return json(ok("ok", name));
            }
            case "/sdk/sign-registerApi.api":
                return register(p.get("userName"), p.get("password"), null);
            case "/sdk/sign-emailRegister.api":
                if (!useCode(p.get("userName"), p.get("code"))) {
                    return json(fail("Wrong or used code"));
                }
                return register(p.get("userName"), p.get("password"), p.get("userName"));
            case "/sdk/sign-inApi.api": {
                Account account = byName(p.get("userName"));
                if (account == null) {
                    account = byEmail(p.get("userName"));
                }
                if (account == null || !account.password.equals(p.get("password"))) {
                    return json(fail("Wrong account name or password"));
                }
                return login(account);
            }
            case "/sdk/sign-adminLoginApi.api": {
                JSONArray admins = mData.getJSONArray("admins");
                for (int i = 0; i < admins.length(); i++) {
                    JSONObject admin = admins.getJSONObject(i);
                    if (admin.getString("userName").equals(p.get("userName")) && admin.getString("password").equals(p.get("password"))) {
                        Account account = byName(p.get("userName"));
                        return login(account != null ? account : create(p.get("userName"), p.get("password"), null));
                    }
                }
                return json(fail("Not an admin"));
            }
            case "/sdk/sign-token.api": {
                Account account = byUid(p.get("uid"));
                if (account == null || account.token == null || !account.token.equals(p.get("token"))) {
                    return json(fail("Token expired"));
                }
                return json(ok("Token valid", null));
            }
            case "/sdk/sign-out.api": {
                Account account = byUid(p.get("uid"));
                if (account != null && account.token != null && account.token.equals(p.get("token"))) {
                    account.token = null;
                }
                return json(ok("Logged out", null));
            }
            case "/sdk/sign-guestLoginApi.api": {
                for (Account account : mAccounts) {
                    if (account.deviceId != null && account.deviceId.equals(p.get("deviceId"))) {
                        return login(account);
                    }
                }
                Account guest = create("guest" + (mNextUid + 1) + ".QL", UUID.randomUUID().toString(), null);
                guest.deviceId = p.get("deviceId");
                return login(guest);
            }
            case "/sdk/sign-FBLoginApi.api":
                return platformLogin("facebook", p);
            case "/sdk/sign-googleSdkApi.api":
                return platformLogin("google", p);
            case "/sdk/sign-lineLoginApi.api":
                return platformLogin("line", p);
            case "/sdk/sign-twitterLoginApi.api":
                return platformLogin("twitter", p);
            case "/sdk/sign-FBLoginBindApi.api":
                return platformBind("facebook", p);
            case "/sdk/sign-googleBindSdkApi.api":
                return platformBind("google", p);
            case "/sdk/sign-lineBindApi.api":
                return platformBind("line", p);
            case "/sdk/sign-twitterBindApi.api":
                return platformBind("twitter", p);
            case "/sdk/sign-sendEmailVerify.api":
                mail(p.get("email"));
                return json(ok("The code was sent to " + p.get("email"), null));
            case "/sdk/sign-forgetSendEmailApi.api":
                if (byEmail(p.get("email")) == null) {
                    return json(fail("No account is bound to " + p.get("email")));
                }
                mail(p.get("email"));
                return json(ok("The code was sent to " + p.get("email"), null));
            case "/sdk/sign-verifyEmailCode.api": {
                String code = mCodes.get(p.get("email"));
                return json(code != null && code.equals(p.get("code")) ? ok("Code correct", null) : fail("Wrong or used code"));
            }
            case "/sdk/sign-bindByEmail.api": {
                Account account = byName(p.get("userName"));
                if (account == null) {
                    return json(fail("Unknown account"));
                }
                if (byEmail(p.get("account")) != null) {
                    return json(fail("The e-mail is bound to another account"));
                }
                if (!useCode(p.get("account"), p.get("code"))) {
                    return json(fail("Wrong or used code"));
                }
                account.email = p.get("account");
                account.password = p.get("password");
                return login(account);
            }
            case "/sdk/sign-forgetPswAlterByEmail.api": {
                Account account = byEmail(p.get("email"));
                if (account == null || !useCode(p.get("email"), p.get("code"))) {
                    return json(fail("Wrong or used code"));
                }
                account.password = p.get("password");
                return json(ok("The password was changed", null));
            }
            case "/sdk/sign-alterPswByEmail.api": {
                Account account = byUid(p.get("uid"));
                if (account == null || !account.password.equals(p.get("password"))) {
                    return json(fail("Wrong password"));
                }
                account.password = p.get("newPassword");
                return json(ok("The password was changed", null));
            }
            case "/pay/receipt-googleWalletApi.api": {
                mReceipts.add(p);
                String status = p.get("status");
                String data = p.get("purchaseData");
                boolean paid = ("-2".equals(status) || "1".equals(status)) && data != null && !data.isEmpty()
                        && storeSignature(data).equals(p.get("purchaseSign"));
                String topupId = paid ? new JSONObject(data).optString("developerPayload") : "";
                return json(new JSONObject().put("status", paid)
                        .put("data", new JSONObject().put("message", paid ? "Receipt accepted" : "Receipt refused").put("topupId", topupId)));
            }
            case "/sdk/pay.html":
                // Instead of a store checkout, the page only offers buttons that call the GBSDK
                // bridge with a fixed price of 0.99 USD. The product, uid, server and time are
                // taken from the request.
                return newFixedLengthResponse(Response.Status.OK, "text/html", payPage(p));
            case "/sdk/service-upload.api": {
                if (!files.containsKey("upload")) {
                    return json(fail("No file"));
                }
                String url = baseUrl() + "/static/uploads/" + UUID.randomUUID() + ".png";
                // The upload is held in memory under its generated URL. resource() serves it back
                // from there, so the URL works only while this process runs.
                mUploads.put(url, Files.readAllBytes(new File(files.get("upload")).toPath()));
                return json(ok("Uploaded", new JSONObject().put("url", url)));
            }
            default:
                return null;
        }
    }

    private Response register(String userName, String password, String email) throws JSONException {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return json(fail("The user name and password may not be empty"));
        }
        if (byName(userName) != null) {
            return json(fail("The user name " + userName + " is taken"));
        }
        return login(create(userName, password, email));
    }

    private Response platformLogin(String platform, Map<String, String> p) throws JSONException {
        String userId = p.get("userId");
        if (userId == null || userId.isEmpty() || p.get("token") == null || p.get("token").isEmpty()) {
            return json(fail("No " + platform + " user"));
        }
        for (Account account : mAccounts) {
            if (userId.equals(account.linked.get(platform))) {
                return login(account);
            }
        }
        Account account = create(platform + "_" + userId, UUID.randomUUID().toString(), null);
        account.linked.put(platform, userId);
        return login(account);
    }

    private Response platformBind(String platform, Map<String, String> p) throws JSONException {
        Account account = byUid(p.get("uid"));
        String userId = p.get("userId");
        if (account == null || userId == null || userId.isEmpty()) {
            return json(fail("Log in first"));
        }
        for (Account other : mAccounts) {
            if (other != account && userId.equals(other.linked.get(platform))) {
                return json(fail("This " + platform + " user is bound to another account"));
            }
        }
        account.linked.put(platform, userId);
        return login(account);
    }

    /** The billing stand-in's signature of a purchase: the Base64 of its JSON's SHA-256. */
    private static String storeSignature(String purchaseData) throws Exception {
        // Google Play signs purchase data with the developer's RSA key. This check instead expects
        // the Base64 of the purchase JSON's SHA-256, which the billing side of this stub produces.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private Account create(String userName, String password, String email) {
        Account account = new Account();
        account.uid = String.valueOf(++mNextUid);
        account.userName = userName;
        account.password = password;
        account.email = email;
        mAccounts.add(account);
        return account;
    }

    /** A login-type answer: a fresh token, and the cookie both in the data and in set-cookie. */
    private Response login(Account account) throws JSONException {
        account.token = UUID.randomUUID().toString().replace("-", "");
        String cookie = account.uid + "|" + account.userName + "|" + (account.email != null ? "1" : "0") + "|" + account.token;
        JSONObject data = new JSONObject().put("uid", account.uid).put("username", account.userName)
                .put("token", account.token).put("cookie", cookie);
        Response response = json(ok("Login success", data));
        response.addHeader("set-cookie", "sdk_user=" + cookie + "; Path=/");
        return response;
    }

    /**
     * No e-mail is sent: the six-digit code goes to standard output and into mCodes, where
     * mailedCode() reads it. A new request for the same address replaces the earlier code.
     */
    private void mail(String email) {
        String code = String.valueOf(100000 + mRandom.nextInt(900000));
        mCodes.put(email, code);
        System.out.println("[sdk-server] mail to " + email + ": your code is " + code);
    }

    private boolean useCode(String email, String code) {
        if (email == null || code == null || !code.equals(mCodes.get(email))) {
            return false;
        }
        mCodes.remove(email);
        return true;
    }

    private Account byUid(String uid) {
        for (Account account : mAccounts) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private Account byName(String userName) {
        for (Account account : mAccounts) {
            if (account.userName.equals(userName)) {
                return account;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account account : mAccounts) {
            if (account.email != null && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private String payPage(Map<String, String> p) {
        String product = html(p.get("productId"));
        return "<html><body><h3>Order " + product + " for " + html(p.get("uid")) + " on server " + html(p.get("serverId")) + "</h3>"
                + "<button onclick=\"GBSDK.onChargeRequest('o1','" + product + "','0.99','USD','" + product + "','google')\">Request</button>"
                + "<button onclick=\"GBSDK.GoogleWallet('" + product + "','order-" + html(p.get("time")) + "','GBSDK.closeWindow()')\">Google Play</button>"
                + "<button onclick=\"GBSDK.callBluePay('{&quot;method&quot;:&quot;payByWallet&quot;,&quot;price&quot;:&quot;0.99&quot;}',function(c,d){})\">BluePay</button>"
                + "<button onclick=\"GBSDK.closeWindow()\">Close</button></body></html>";
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private Object data(JSONObject value) throws JSONException {
        return new JSONObject(value.toString().replace("{server}", baseUrl()));
    }

    private static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("code", "1").put("message", message).put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("code", 0).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    private static String mime(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html" : MIME_PLAINTEXT;
    }

    private byte[] resource(String name) throws IOException {
        if (name.startsWith("static/uploads/")) {
            byte[] upload = mUploads.get(baseUrl() + "/" + name);
            if (upload != null) {
                return upload;
            }
        }
        try (InputStream in = SdkServer.class.getResourceAsStream("/sdkserver/" + name)) {
            if (in == null) {
                throw new IOException("No file " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
