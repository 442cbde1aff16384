/*
 * Robolectric tests of ChatbotFragment in ExampleHostActivity: each test opens the fragment for
 * bot B7 on a fixed domain, then drives the WebView's clients with Page's requests, errors, file
 * choosers and permission requests. They check the URL the fragment builds, which overlay is
 * visible and what reaches the host; no server is started in this class.
 */
package app.fenriza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatbotFragmentTest {

    /**
     * Only compared with built URLs and used as a permission origin.
     */
    private static final String DOMAIN = "https://localhost:8443";

    private ExampleHostActivity host;
    private ChatbotFragment fragment;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    /**
     * Adds bot_id and domain to the caller's Bundle, so each test only puts its own options;
     * show() replaces the host's content, so a second call drops the earlier fragment and the
     * field then points to the new one.
     */
    private WebView open(Bundle arguments) {
        arguments.putString("bot_id", "B7");
        arguments.putString("domain", DOMAIN);
        fragment = host.show(new ChatbotFragment(), arguments);
        return view(R.id.webview);
    }

    /**
     * Looks the id up in the current fragment's view, so it must follow open().
     */
    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    @Test
    public void opensTheChatUrlBehindTheLoadingOverlay() {
        Bundle arguments = new Bundle();
        arguments.putBoolean("showHeader", false);
        arguments.putString("params", "P");
        WebView web = open(arguments);

        // showHeader false adds hideHead=1 and params P is appended last; closeTab=1 is in every
        // URL this class expects.
        assertEquals(DOMAIN + "/hostedbot/?botId=B7&device=1&hideHead=1&closeTab=1&params=P", shadowOf(web).getLastLoadedUrl());
        // Right after loading, the connection overlay covers the chat while the WebView stays
        // hidden.
        assertEquals(View.VISIBLE, view(R.id.flb_connection_view).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        web = open(new Bundle());
        // An empty Bundle leaves out both hideHead and params.
        assertEquals(DOMAIN + "/hostedbot/?botId=B7&device=1&closeTab=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void overlaysAreTheHostsOnceSetAndOfflineShowsNoConnection() {
        // Set before open() so the fragment inflates the host's layout into the connection
        // overlay; text1 is found only because simple_list_item_1 holds it.
        ChatbotFragment.setLoadingView(host, android.R.layout.simple_list_item_1);
        open(new Bundle());
        assertNotNull(view(R.id.flb_connection_view).findViewById(android.R.id.text1));

        // With no active network the fragment loads no URL at all and shows the no-internet
        // overlay instead.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChatbotFragment.setNoInternetConnectionView(host, android.R.layout.simple_list_item_2);
        WebView web = open(new Bundle());

        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.flb_nointernet_view).getVisibility());
        assertNotNull(view(R.id.flb_nointernet_view).findViewById(android.R.id.text2));
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void linksGoToTheHostOrOutsideAndWindowCloseReachesTheHost() {
        WebView web = open(new Bundle());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A callback link is consumed and handed to the host's onCallback.
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("callback://order?id=5")));
        assertEquals(Uri.parse("callback://order?id=5"), host.callbacks.get(0));

        // Other links are consumed as well and leave as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://example.org/terms")));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/terms"), started.getData());
        // From here Robolectric only starts activities that something can handle, so a tel link
        // finds no handler, yet the client must still return true.
        shadowOf(host.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("tel:123")));

        // The page's window close is passed to the host as onChatWindowClosed.
        shadowOf(web).getWebChromeClient().onCloseWindow(web);
        assertEquals(1, host.chatWindowsClosed);
    }

    @Test
    public void fileUploadAnswersEachRequestOnce() {
        WebView web = open(new Bundle());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri photo = Uri.parse("content://media/photo/1");

        Page.Files chosen = new Page.Files();
        assertTrue(chrome.onShowFileChooser(web, chosen, Page.chooser()));
        // The fragment starts the chooser for a result; RESULT_OK with data gives the callback a
        // one-element array.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen.answers.get(0));

        Page.Files cancelled = new Page.Files();
        chrome.onShowFileChooser(web, cancelled, Page.chooser());
        // A cancelled pick still answers, with null, so the page's callback is not left waiting.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.answers.get(0));

        Page.Files older = new Page.Files();
        chrome.onShowFileChooser(web, older, Page.chooser());
        // A second request while one is pending first answers the older callback with null, so
        // each callback gets exactly one answer.
        chrome.onShowFileChooser(web, new Page.Files(), Page.chooser());
        assertEquals(1, older.answers.size());
        assertNull(older.answers.get(0));
    }

    @Test
    public void onlyAudioCaptureIsGranted() {
        WebView web = open(new Bundle());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // Video plus audio is granted audio only.
        Page.Permission both = new Page.Permission(DOMAIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(both);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);

        Page.Permission video = new Page.Permission(DOMAIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        // A video-only request is left unanswered: neither granted nor denied.
        assertNull(video.granted);
        assertFalse(video.denied);
    }

    @Test
    public void aLoadErrorLoadsABlankPageAndTheWebViewShows() {
        WebView web = open(new Bundle());
        // Runs the client's page-load callbacks as a finished load would, before the errors are
        // sent.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onReceivedError(web, Page.request(DOMAIN + "/logo.png", false), Page.error());
        // An error for a subresource (mainFrame false) is ignored, so the chat URL stays the last
        // one loaded.
        assertEquals(DOMAIN + "/hostedbot/?botId=B7&device=1&closeTab=1", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, Page.request(DOMAIN + "/hostedbot/"), Page.error());
        // After a main-frame error, idling the main looper runs whatever the fragment posted
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view(R.id.flb_connection_view).getVisibility());
    }
}
