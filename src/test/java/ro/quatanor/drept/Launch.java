// The start: Robolectric hosts MainActivity against the stand-in server of stubs/. Its WebView runs
// no JavaScript, so this does the WebView's part: it asks the client for the page and its files,
// makes the page's calls given in -Dcalls and prints what the activity answers. See README.md.
package ro.quatanor.drept;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    // What the page does when it opens.
    private static final String OPENING = "refresh false";

    @Test public void run() throws Exception {
        stubs.Server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        String start = shadowOf(web).getLastLoadedUrl();
        Matcher names = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(open(web, start));
        while (names.find()) open(web, new URL(new URL(start), names.group(1)).toString());
        for (String line : System.getProperty("calls", OPENING).split(";")) {
            line = line.trim();
            System.out.println("> " + line);
            try {
                if (line.startsWith("open ")) { open(web, line.substring(5).trim()); continue; }
                if (line.startsWith("back")) {
                    activity.onBackPressed();
                    System.out.println("script " + shadowOf(web).getLastEvaluatedJavascript());
                    // The page's answer, which the WebView would compute: "back true" or, as on
                    // Home, false.
                    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(line.length() > 4 ? line.substring(4).trim() : "false");
                    System.out.println("in the background: " + shadowOf(activity).isTaskMovedToBack());
                    continue;
                }
                List<String> out = call(web, line);
                System.out.println("returns " + out.remove(0));
                for (String script : out) System.out.println("script " + script);
            } catch (Exception error) {
                System.out.println("error " + error);
            }
        }
    }

    static WebView web(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    // The request that the WebView hands to its client.
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse get(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, false));
    }

    private static String open(WebView web, String url) throws Exception {
        WebResourceResponse response = get(web, url);
        byte[] body = response.getData().readAllBytes();
        System.out.println("GET " + url + " -> " + response.getStatusCode() + " " + response.getMimeType() + " " + body.length + " B");
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Calls a DreptNative method as the page does, "name arg …" with '' for an empty string, and
     * returns its value followed by every script that the activity sent to the page meanwhile.
     */
    static List<String> call(WebView web, String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher word = Pattern.compile("'([^']*)'|\\S+").matcher(line);
        while (word.find()) words.add(word.group(1) != null ? word.group(1) : word.group());
        Object bridge = shadowOf(web).getJavascriptInterface("DreptNative");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(words.get(0)) || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String value = words.get(i + 1);
                args[i] = types[i] == int.class ? Integer.valueOf(value) : types[i] == boolean.class ? Boolean.valueOf(value) : value;
            }
            method.setAccessible(true);
            String before = shadowOf(web).getLastEvaluatedJavascript();
            Object value = method.invoke(bridge, args);
            List<String> out = new ArrayList<>(List.of(String.valueOf(value)));
            String last = shadowOf(web).getLastEvaluatedJavascript();
            if (last != before) out.add(last);
            // Waits for the bridge's worker threads, then runs the scripts that they queued one by
            // one.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("question-bank-update") || thread.getName().equals("learning-data-request")) thread.join();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (shadowOf(web).getLastEvaluatedJavascript() != last) out.add(last = shadowOf(web).getLastEvaluatedJavascript());
            }
            return out;
        }
        throw new IllegalArgumentException("DreptNative has no " + words.get(0));
    }
}
