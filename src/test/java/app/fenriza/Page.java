/*
 * Builds the objects a WebView passes to WebViewClient and WebChromeClient, so tests can call
 * those callbacks directly. Files and Permission record how a fragment answered, and
 * ScriptsWebView is a shadow that records every evaluated script.
 */
package app.fenriza;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What the chat page hands the fragments' WebView clients, for the tests to drive them as a WebView would. */
final class Page {

    private Page() {
    }

    static WebResourceRequest request(String url) {
        // Defaults to a main-frame request.
        return request(url, true);
    }

    /** A request for the page itself (mainFrame) or for one of its images or scripts. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            // Always reports a tap with no redirect and a plain GET.
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // Tests never inspect this intent; they answer whatever the fragment started for a
            // result.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /** A file chooser callback that keeps each answer (null included). */
    static class Files implements ValueCallback<Uri[]> {
        /**
         * One entry per onReceiveValue, so tests see both the value and how many answers came.
         */
        final List<Uri[]> answers = new ArrayList<>();

        public void onReceiveValue(Uri[] value) { answers.add(value); }
    }

    /** A permission request that keeps what was granted, or whether it was denied. */
    static class Permission extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null, with denied false, until the fragment answers, which is how an unanswered
         * request shows.
         */
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        /**
         * Keeps the array handed in, so tests can compare it with the requested resources.
         */
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /** Robolectric's WebView shadow keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class ScriptsWebView extends ShadowWebView {
        /**
         * Scripts in call order; tests read the last entry to see what ran last.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps getLastEvaluatedJavascript working too.
            super.evaluateJavascript(script, callback);
        }
    }
}
