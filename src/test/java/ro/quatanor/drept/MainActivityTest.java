/*
 * Robolectric tests that build MainActivity with the local HTTPS server of stubs running, find its
 * WebView through Launch.web, and check what its WebViewClient and its "DreptNative" interface do.
 * The client is tested on which URLs it serves, refuses or sends to a browser, and the interface
 * on saved state, bank refreshes, server requests, haptic feedback and badge images. BadgeStore is
 * also driven directly, and the back key is checked to be offered to the page before the app
 * leaves. Calls that wait for worker threads go through Launch.call; invoke and script() observe
 * only what is sent synchronously.
 */
package ro.quatanor.drept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Ana Popescu's key in stubs/accounts.json.
    private static final String TOKEN = "0b1e7e16ceab9e5d68835ba7e1ac258a3ea53a157e094ea7";
    /**
     * The URL prefix under which the activity serves its bundled page; every asset URL in these
     * tests is built from it.
     */
    private static final String APP = "https://app.example/_app/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Held from the start so that invoke can still reach its methods after destroy, when the
     * WebView no longer returns it.
     */
    private Object bridge;

    /**
     * setup() takes the activity through create, start and resume, so the WebView and its
     * interface exist before each test.
     */
    @Before public void start() throws Exception {
        stubs.Server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Launch.web(activity);
        bridge = shadowOf(web).getJavascriptInterface("DreptNative");
    }

    /**
     * Gives null when nothing has been evaluated yet, which scriptsAfterDestroyAreDropped relies
     * on.
     */
    private String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

    // The arguments of the page's window.dreptHttpResult(id, status, body) for this request.
    private JSONArray request(String action, String token, String json) throws Exception {
        // The token is quoted so that an empty one still counts as an argument (''), and json must
        // hold no spaces, since Launch.call splits the line on whitespace.
        List<String> scripts = Launch.call(web, "request 7 " + action + " '" + token + "' " + json);
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith("window.dreptHttpResult(7,"));
        // substring(23) drops the 23 characters of "window.dreptHttpResult(" and the closing
        // parenthesis, so "7,200,\"{…}\"" parses as [id, status, body], with the body still a JSON
        // string.
        return new JSONArray("[" + last.substring(23, last.length() - 1) + "]");
    }

    // Calls the page's interface without waiting for its worker threads or the main looper.
    private void invoke(String name, Object... args) throws Exception {
        // Calls every method of that name, annotated or not, and returns as soon as it does, so
        // only scripts sent before it returns can be seen.
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) { method.setAccessible(true); method.invoke(bridge, args); }
    }

    private static byte[] bytes(WebResourceResponse response) throws Exception { return response.getData().readAllBytes(); }

    @Test public void startServesBundledPageAndRefusesTheRest() throws Exception {
        assertEquals(APP + "index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = Launch.get(web, APP + "index.html"), script = Launch.get(web, APP + "app.js");
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(), bytes(page));
        assertEquals("application/javascript", script.getMimeType());
        assertArrayEquals(activity.getAssets().open("app.js").readAllBytes(), bytes(script));
        // The URL is the assertion's message, so a failure names the refused URL that got through.
        for (String url : new String[] {APP + "secret.txt", "https://other.example/_app/index.html",
                "http://app.example/_app/index.html", APP + "style.css", APP + "badges/civil-3.png"})
            assertEquals(url, 403, Launch.get(web, url).getStatusCode());
        // "ab" repeated 32 times is 64 hex characters, the shape of a stored badge name, so this
        // is answered 404 because nothing is stored rather than 403.
        assertEquals(404, Launch.get(web, APP + "badge-media/" + "ab".repeat(32) + ".png").getStatusCode());
    }

    @Test public void navigationKeepsOnlyTheStartPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False leaves the start page to load in the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Launch.request(APP + "index.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("https://legislatie.example/lege", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://legislatie.example/lege"), browser.getData());
        // A plain-http link is also taken from the WebView, but no browser is started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("http://legislatie.example/lege", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test public void stateIsKeptAcrossRestartsUnderKnownKeysOnly() throws Exception {
        assertEquals("true", Launch.call(web, "saveState drept.bank.v1 {\"revision\":1}").get(0));
        controller.pause().stop().destroy();
        // web is replaced so that the reads below go to a new activity, proving the value outlived
        // the destroyed one.
        web = Launch.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("{\"revision\":1}", Launch.call(web, "getState drept.bank.v1").get(0));
        assertEquals("false", Launch.call(web, "saveState drept.other x").get(0));
        assertEquals("", Launch.call(web, "getState drept.other").get(0));
        // A value of 2,000,001 characters is refused, and the key stays unset.
        assertEquals("false", Launch.call(web, "saveState drept.lessons.v1 " + "x".repeat(2_000_001)).get(0));
        assertEquals("", Launch.call(web, "getState drept.lessons.v1").get(0));
    }

    @Test public void refreshHandsTheServersBankToThePage() throws Exception {
        String bank = Launch.call(web, "refresh true").get(1);
        // The trailing true echoes the argument of refresh.
        assertTrue(bank, bank.startsWith("window.receiveBank(JSON.parse(") && bank.endsWith("),true)"));
        assertTrue(bank, bank.contains("termenul general de prescripție"));
        // A refresh while one runs is answered at once with an error, before the first ends.
        invoke("refresh", false);
        List<String> scripts = Launch.call(web, "refresh true");
        // The second refresh gets the error with its own flag at once, and the first refresh's
        // bank follows with false.
        assertEquals("window.bankError(true)", scripts.get(1));
        assertTrue(scripts.get(2), scripts.get(2).startsWith("window.receiveBank(") && scripts.get(2).endsWith(",false)"));
    }

    @Test public void feedbackConfirmsOrRejects() throws Exception {
        Launch.call(web, "feedback true");
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(web).lastHapticFeedbackPerformed());
        Launch.call(web, "feedback false");
        assertEquals(HapticFeedbackConstants.REJECT, shadowOf(web).lastHapticFeedbackPerformed());
    }

    @Test public void requestsReachTheServerWithTheToken() throws Exception {
        JSONArray lessons = request("lessons", "", "{}");
        assertEquals(200, lessons.getInt(1));
        assertEquals("Persoana fizică", new JSONObject(lessons.getString(2)).getJSONArray("lessons").getJSONObject(0).getString("title"));
        assertEquals("Ana Popescu", new JSONObject(request("me", TOKEN, "{}").getString(2)).getString("name"));
        // "ab" repeated 24 times is 48 hex characters, the length of TOKEN, so it passes the
        // activity's checks and reaches the server, which answers 401.
        JSONArray stranger = request("me", "ab".repeat(24), "{}");
        assertEquals(401, stranger.getInt(1));
        assertTrue(new JSONObject(stranger.getString(2)).has("error"));
        // Whether a choice is correct is decided by the answer field in the questions the server
        // reads.
        assertFalse(new JSONObject(request("answer", TOKEN, "{\"question\":1,\"choice\":0}").getString(2)).getBoolean("correct"));
        assertTrue(new JSONObject(request("answer", TOKEN, "{\"question\":2,\"choice\":1}").getString(2)).getBoolean("correct"));
        JSONArray history = new JSONObject(request("history", TOKEN, "{}").getString(2)).getJSONArray("answers");
        // History lists the newest answer first.
        JSONObject newest = history.getJSONObject(0), older = history.getJSONObject(1);
        assertEquals(2, newest.getInt("question"));
        assertEquals(1, older.getInt("question"));
        // The action carries the server query's extra parameter, so only answers with an id below
        // the newest are returned.
        JSONArray before = new JSONObject(request("history&before=" + newest.getInt("id"), TOKEN, "{}").getString(2)).getJSONArray("answers");
        assertEquals(older.getInt("id"), before.getJSONObject(0).getInt("id"));
    }

    @Test public void malformedRequestsAreRefusedWithoutConnecting() throws Exception {
        // The answer is sent at once, before any worker thread could have run.
        invoke("request", 1, "delete", "", "{}");
        assertEquals("window.dreptHttpResult(1,400,\"{\\\"error\\\":\\\"Acțiune invalidă.\\\"}\")", script());
        // An upper-case token has the right length but is refused as invalid data.
        invoke("request", 2, "me", TOKEN.toUpperCase(), "{}");
        assertEquals("window.dreptHttpResult(2,400,\"{\\\"error\\\":\\\"Date invalide.\\\"}\")", script());
    }

    @Test public void badgesAreStoredAndServedFromTheApp() throws Exception {
        JSONArray badges = new JSONObject(request("badges", "", "{}").getString(2)).getJSONArray("badges");
        assertEquals(3, badges.length());
        for (int i = 0; i < badges.length(); i++) {
            WebResourceResponse served = Launch.get(web, APP + badges.getJSONObject(i).getString("image"));
            assertEquals("image/png", served.getMimeType());
            // The served bytes match the image file named by the badge's title, so the request
            // both downloaded and stored each image.
            assertArrayEquals(Files.readAllBytes(new File("stubs/badges", badges.getJSONObject(i).getString("title") + ".png").toPath()), bytes(served));
        }
    }

    @Test public void badgeCatalogsAndImagesThatBreakARuleAreRefused() throws Exception {
        BadgeStore store = new BadgeStore(activity);
        File directory = new File(activity.getFilesDir(), "badge-images");
        String good = "badge-media/99d3ce92d4ba0f5e6bf2d90e8f7f51219ee118edf8495c547715f044a53ac6c6.png";
        String head = "{\"schemaVersion\":1,\"revision\":1,\"badges\":";
        JSONArray many = new JSONArray();
        // Each entry is accepted on its own, as the catalog prepared below shows, so only the
        // count of 201 can cause this refusal.
        for (int i = 0; i < 201; i++) many.put(new JSONObject().put("image", good).put("imageBytes", 122));
        for (String catalog : new String[] {
                "{\"schemaVersion\":2,\"revision\":1,\"badges\":[]}",
                head + many + "}",
                head + "[{\"image\":\"badge-media/x.png\",\"imageBytes\":122}]}",
                head + "[{\"image\":\"" + good + "\",\"imageBytes\":7}]}",
                // The right name with the wrong size: the downloaded bytes don't match it.
                head + "[{\"image\":\"" + good + "\",\"imageBytes\":123}]}"}) {
            assertThrows(catalog, Exception.class, () -> store.prepare(new JSONObject(catalog)));
            // A refused catalog leaves no image behind, whether or not the directory was created.
            assertFalse(catalog, directory.exists() && directory.list().length > 0);
        }
        // A stored copy that was corrupted is downloaded again.
        JSONObject catalog = new JSONObject(head + "[{\"image\":\"" + good + "\",\"imageBytes\":122}]}");
        store.prepare(catalog);
        // substring(12) drops "badge-media/", leaving the name the image is stored under.
        File stored = new File(directory, good.substring(12));
        byte[] corrupted = Files.readAllBytes(stored.toPath());
        // Flips the lowest bit of the last of the 122 bytes, keeping the size, so only a check of
        // the content can catch it.
        corrupted[121] ^= 1;
        Files.write(stored.toPath(), corrupted);
        store.prepare(catalog);
        // The same prepare call must notice the changed bytes and download the image again.
        assertArrayEquals(Files.readAllBytes(new File("stubs/badges/Penalist.png").toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test public void backIsLeftToThePageFirst() {
        activity.onBackPressed();
        // The page's dreptBack decides first; without it the script yields false.
        assertEquals("window.dreptBack ? window.dreptBack() : false", script());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        // Any answer other than "true", null included, moves the task to the back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void scriptsAfterDestroyAreDropped() throws Exception {
        controller.pause().stop().destroy();
        assertNull(shadowOf(web).getJavascriptInterface("DreptNative"));
        // This call would answer synchronously, as in
        // malformedRequestsAreRefusedWithoutConnecting, yet after destroy no script reaches the
        // WebView.
        invoke("request", 1, "delete", "", "{}");
        assertNull(script());
    }
}
