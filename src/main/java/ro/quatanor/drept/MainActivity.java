/*
 * Hosts a single-page web app in a WebView and serves the app's files from bundled assets under a
 * fixed https origin, so the page itself never comes from the network. The WebViewClient maps
 * /_app/ paths to badge images held by BadgeStore or to listed assets, and refuses everything else
 * with 403. The page calls Java through the DreptNative bridge for stored state, haptics and
 * network requests. Network work runs on background threads, and results return to the page as
 * scripts run on the UI thread through send, which skips them once the activity is destroyed. Two
 * counters limit work to one question-bank fetch and four other requests at a time.
 */
package ro.quatanor.drept;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The host check in shouldInterceptRequest compares against the literal "app.example", so that
     * check must change whenever this origin changes.
     */
    private static final String ORIGIN = "https://app.example";
    private static final String START = ORIGIN + "/_app/index.html";
    // Files served from the bundled assets under /_app/.
    private static final Set<String> ASSETS = new HashSet<>(Arrays.asList(
        "index.html", "style.css", "app.js", "core.js", "bank.js", "icon.svg",
        "learn.css", "learn-core.js", "learn.js", "lessons.js",
        "dictionary.js", "dictionary-data.js", "dictionary.css",
        "badges.css", "badges-data.js", "badges-core.js", "badges.js",
        "cases-data.js", "cases.js", "cases.css",
        "case-premiere.jpg", "case-arrival.jpg", "case-departure.jpg",
        "cover-theatre.jpg", "cover-ring.jpg", "cover-keys.jpg", "cover-studio.jpg",
        "studio.css", "typeface.css"));

    /**
     * True while a question-bank fetch runs. refresh sets it with compareAndSet and the worker
     * clears it in finally, so a second call during a fetch gets bankError instead of starting a
     * parallel download.
     */
    private final AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Number of request threads in flight. It is incremented before a thread starts and
     * decremented either in that thread's finally block or right after a rejection.
     */
    private final AtomicInteger requests = new AtomicInteger(0);
    /**
     * Set first in onDestroy, so scripts that background threads queue afterwards are skipped
     * rather than run on a destroyed WebView.
     */
    private volatile boolean destroyed = false;
    private WebView web;
    private BadgeStore badgeStore;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        badgeStore = new BadgeStore(this);
        FrameLayout root = new FrameLayout(this);
        // The root uses the same colour as the WebView because the inset padding exposes the
        // root's background around it.
        root.setBackgroundColor(Color.rgb(0xFB, 0xFA, 0xF7));
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(0xFB, 0xFA, 0xF7));
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // From API 30 the window draws edge to edge, and the root is padded by the union of system
        // bars, cutout and keyboard insets so page content stays uncovered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets s = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(s.left, s.top, s.right, s.bottom);
                return insets;
            });
        }
        setContentView(root);
        // Requests dark status-bar and navigation-bar icons to suit the light background.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content access stay off because every page resource is supplied by request
        // interception.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Exposed to scripts as window.DreptNative. Bridge methods run off the UI thread, which is
        // why feedback and send post their work to it.
        web.addJavascriptInterface(new Bridge(), "DreptNative");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("https".equals(uri.getScheme()) && "app.example".equals(uri.getHost())
                        && uri.getPath() != null && uri.getPath().startsWith("/_app/")) {
                    String asset = uri.getPath().substring("/_app/".length());
                    // Badge images stored by BadgeStore are checked first. If one cannot be opened
                    // the response is 404, and the request does not fall through to the bundled
                    // assets.
                    if (BadgeStore.allowed(asset)) {
                        try {
                            return new WebResourceResponse("image/png", null, 200, "OK",
                                Collections.singletonMap("Cache-Control", "no-store"),
                                badgeStore.open(asset));
                        } catch (IOException ignored) {
                            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                                new ByteArrayInputStream(new byte[0]));
                        }
                    }
                    // Only the listed civil badge numbers come from bundled assets. For example,
                    // badges/civil-14.png matches, while badges/civil-3.png ends in the 403 below.
                    boolean civilBadge = asset.matches("badges/civil-(1|2|14|15|25|555|1164|1169|1178|1481)\\.png");
                    if (ASSETS.contains(asset) || civilBadge) {
                        try {
                            // Chooses the MIME type from the extension. Any other name, which here
                            // means index.html, is sent as text/html.
                            String type = asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".css") ? "text/css" : asset.endsWith(".svg") ? "image/svg+xml" : asset.endsWith(".jpg") ? "image/jpeg" : asset.endsWith(".png") ? "image/png" : "text/html";
                            return new WebResourceResponse(type, "UTF-8", 200, "OK",
                                Collections.singletonMap("Cache-Control", "no-store"),
                                getAssets().open(asset));
                        } catch (IOException error) {
                            // When a listed asset fails to open, the failure is logged and the
                            // request falls through to the 403 response.
                            Log.w("DreptAssets", "Cannot open " + asset, error);
                        }
                    }
                }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null,
                    new ByteArrayInputStream(new byte[0]));
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only an exact string match with START stays inside the WebView.
                if (START.equals(uri.toString())) return false;
                // Other https pages open in an external browser.
                if ("https".equals(uri.getScheme()) && request.isForMainFrame()) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                }
                // Returning true cancels every other navigation. Non-https or subframe targets are
                // dropped without opening anything.
                return true;
            }

            @Override public void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, with no way to proceed.
                handler.cancel();
            }
        });
        web.loadUrl(START);
    }

    private final class Bridge {
        /**
         * An unlisted key or a missing value yields an empty string.
         */
        @JavascriptInterface public String getState(String key) {
            return validKey(key)
                ? getSharedPreferences("drept", MODE_PRIVATE).getString(key, "") : "";
        }

        @JavascriptInterface public boolean saveState(String key, String value) {
            // commit writes synchronously, so the page learns whether the value was stored. An
            // unlisted key, a null value or more than 2,000,000 characters returns false.
            return validKey(key) && value != null && value.length() <= 2_000_000
                && getSharedPreferences("drept", MODE_PRIVATE)
                    .edit().putString(key, value).commit();
        }

        private boolean validKey(String key) {
            return "drept.cases.v1".equals(key) || "drept.badges.v1".equals(key)
                || "drept.dictionary.v1".equals(key)
                || "drept.training.v1".equals(key) || "drept.bank.v1".equals(key)
                || "drept.session.v1".equals(key) || "drept.learning.v1".equals(key)
                || "drept.lessons.v1".equals(key) || "drept.access.v1".equals(key);
        }

        @JavascriptInterface public void refresh(boolean immediate) {
            // When a fetch is already running, the caller gets an immediate bankError rather than
            // a second download.
            if (!fetching.compareAndSet(false, true)) {
                send("window.bankError(" + immediate + ")");
                return;
            }
            new Thread(() -> {
                HttpsURLConnection c = null;
                try {
                    c = (HttpsURLConnection) new URL(ORIGIN + "/questions.json").openConnection();
                    c.setConnectTimeout(8_000);
                    c.setReadTimeout(8_000);
                    // Redirects are not followed, so a 3xx response fails the status check below.
                    c.setInstanceFollowRedirects(false);
                    c.setUseCaches(false);
                    c.setRequestProperty("Cache-Control", "no-cache");
                    if (c.getResponseCode() != 200) throw new IOException("HTTP status");
                    // An unknown length is reported as -1 and passes this check; the read loop
                    // enforces the real size limit.
                    if (c.getContentLengthLong() > 2_000_000) throw new IOException("Too large");
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            body.write(buffer, 0, read);
                            if (body.size() > 2_000_000) throw new IOException("Too large");
                        }
                    }
                    String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
                    // Validate before handing it to the page.
                    new JSONObject(text);
                    send("window.receiveBank(JSON.parse(" + JSONObject.quote(text)
                        + ")," + immediate + ")");
                } catch (Exception error) {
                    send("window.bankError(" + immediate + ")");
                } finally {
                    if (c != null) c.disconnect();
                    // Cleared on every path, so a failed fetch does not block later refreshes.
                    fetching.set(false);
                }
            }, "question-bank-update").start();
        }

        @JavascriptInterface public void feedback(boolean success) {
            // Haptics must run on the UI thread, and the call is skipped after destruction.
            runOnUiThread(() -> {
                if (!destroyed) {
                    web.performHapticFeedback(success
                        ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.REJECT);
                }
            });
        }

        @JavascriptInterface public void request(
                int id, String action, String token, String json) {
            // Only listed actions pass. history may carry a before value of 1 to 18 digits; for
            // example, "history&before=1200" is allowed and later appended to the query string
            // unchanged.
            if (action == null || (!action.equals("badges") && !action.equals("lessons") && !action.equals("dictionary") && !action.equals("me") && !action.equals("answer") && !action.matches("history(&before=[0-9]{1,18})?"))) {
                httpResult(id, 400, "{\"error\":\"Acțiune invalidă.\"}");
                return;
            }
            // The token must be empty or 48 lowercase hex characters. json must be non-null even
            // for GET actions and at most 50,000 characters.
            if (token == null || (!token.isEmpty() && !token.matches("[a-f0-9]{48}"))
                    || json == null || json.length() > 50_000) {
                httpResult(id, 400, "{\"error\":\"Date invalide.\"}");
                return;
            }
            // At most four requests in flight.
            if (requests.incrementAndGet() > 4) {
                // Undoes the increment so a rejected call holds no slot. A fifth concurrent call
                // receives 429.
                requests.decrementAndGet();
                httpResult(id, 429, "{\"error\":\"Reîncearcă în câteva secunde.\"}");
                return;
            }
            new Thread(() -> {
                HttpsURLConnection c = null;
                try {
                    // Three actions fetch static JSON files; the rest go to the API script with
                    // the action as a query parameter.
                    String path = action.equals("badges") ? "/badges.json" : action.equals("lessons") ? "/lessons.json" : action.equals("dictionary") ? "/dictionary.json" : "/api/v1.php?action=" + action;
                    c = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
                    c.setConnectTimeout(8_000);
                    c.setReadTimeout(10_000);
                    c.setInstanceFollowRedirects(false);
                    c.setUseCaches(false);
                    c.setRequestProperty("Cache-Control", "no-store");
                    // The bearer token is sent only to API actions, and only when it is non-empty.
                    if (!token.isEmpty() && !action.equals("lessons") && !action.equals("dictionary") && !action.equals("badges")) c.setRequestProperty("Authorization", "Bearer " + token);
                    if (action.equals("answer")) {
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        byte[] body = json.getBytes(StandardCharsets.UTF_8);
                        // The byte count can exceed the character count checked earlier. For
                        // example, 50,000 two-byte UTF-8 letters make 100,000 bytes, which is
                        // rejected here.
                        if (body.length > 50_000) throw new IOException("Payload too large");
                        c.setFixedLengthStreamingMode(body.length);
                        try (OutputStream out = c.getOutputStream()) { out.write(body); }
                    }
                    int code = c.getResponseCode();
                    if (c.getContentLengthLong() > 2_000_000) throw new IOException("Too large");
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // Bodies of error responses are read from the error stream, so the server's
                    // error JSON reaches the page together with its status.
                    try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                        if (in == null) throw new IOException("Empty response");
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            body.write(buffer, 0, read);
                            if (body.size() > 2_000_000) throw new IOException("Too large");
                        }
                    }
                    String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
                    // The body must be JSON whatever the status; otherwise the catch reports
                    // status 0.
                    JSONObject parsed = new JSONObject(text);
                    // Only a successful badges response is handed to BadgeStore before the page
                    // receives the result.
                    if (action.equals("badges") && code == 200) badgeStore.prepare(parsed);
                    httpResult(id, code, text);
                } catch (Exception error) {
                    // Status 0 tells the page the request failed in transport, not with an HTTP
                    // error.
                    httpResult(id, 0, "{\"error\":\"Conexiune indisponibilă. Răspunsurile locale sunt păstrate.\"}");
                } finally {
                    if (c != null) c.disconnect();
                    requests.decrementAndGet();
                }
            }, "learning-data-request").start();
        }
    }

    @Override public void onBackPressed() {
        // The result arrives as JSON text, so a handled back action returns the string "true". In
        // any other case the task moves to the background instead of finishing.
        web.evaluateJavascript("window.dreptBack ? window.dreptBack() : false", value -> {
            if (!"true".equals(value)) moveTaskToBack(true);
        });
    }

    @Override protected void onPause() { super.onPause(); web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onDestroy() {
        // Set before the WebView is destroyed so that pending send runnables see it.
        destroyed = true;
        web.removeJavascriptInterface("DreptNative");
        web.destroy();
        super.onDestroy();
    }

    private void send(String script) {
        // Background threads call this, but evaluateJavascript has to run on the UI thread.
        runOnUiThread(() -> { if (!destroyed) web.evaluateJavascript(script, null); });
    }

    private void httpResult(int id, int status, String body) {
        // Quoting keeps quotes and newlines in the body from breaking the script, and the id lets
        // the page match the result to its call.
        send("window.dreptHttpResult(" + id + "," + status + "," + JSONObject.quote(body) + ")");
    }
}
