/*
 * Robolectric tests of FenrizaFragment against the local HTTPS server from ChatRule: opening the
 * fragment runs init (and set_attributes when attributes are given), saves the session in shared
 * preferences and loads the hosted chat URL. The tests then check session reuse, overlays, link
 * routing, file upload, permissions, load errors and page scripts, calling the WebView clients
 * directly with Page's objects and reading server state through calls() and user().
 */
package app.fenriza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FenrizaFragmentTest {

    @Rule
    public final ChatRule chat = new ChatRule();

    private FenrizaFragment fragment;

    /**
     * Goes through ChatRule.open, so init and any later server calls have finished when the
     * WebView is returned.
     */
    private WebView open(Bundle arguments) {
        fragment = chat.open(arguments);
        return fragment.requireView().findViewById(R.id.flb_chat_window);
    }

    /**
     * The session JSON saved under DATA_KEY, or null when none is saved.
     */
    private String savedSession() {
        return chat.host.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(FenrizaUtils.DATA_KEY, null);
    }

    @Test
    public void firstOpenInitsSavesTheSessionAndLoadsTheChat() throws Exception {
        Bundle arguments = chat.arguments("bot1");
        arguments.putBoolean("showHeader", false);
        arguments.putString("push_token", "P1");
        // Phone-state permission is refused, so the first open must work without it.
        shadowOf((TelephonyManager) chat.host.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        WebView web = open(arguments);

        String user = FenrizaUtils.getFenrizaUserID(chat.host);
        // The push_token argument travels with init, and the server keeps it on the user it
        // creates.
        assertEquals("P1", chat.server.user(user).getString("push_token"));
        // bot1 with showHeader false gives botId=bot1&device=1&hideHead=1, without the closeTab
        // parameter that ChatbotFragment adds.
        assertEquals(chat.server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=1", shadowOf(web).getLastLoadedUrl());
        // The saved session records the domain it was made for.
        assertEquals(chat.server.url(), new JSONObject(savedSession()).getString("domain"));

        FenrizaUtils.clearUserData(chat.host);
        // After clearing data, an unknown bot id gets a failure from the server: nothing is saved,
        // no URL loads and a toast reports the invalid id.
        web = open(chat.arguments("unknown"));
        assertNull(savedSession());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("Invalid Bot id", ShadowToast.getTextOfLatestToast());

        Bundle unreachable = chat.arguments("bot1");
        // With a domain where this server does not answer, init fails and the no-internet overlay
        // is shown.
        unreachable.putString("domain", "https://localhost:1");
        open(unreachable);
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.flb_nointernet_view).getVisibility());
    }

    @Test
    public void attributesReachTheServerBeforeTheChatLoads() throws Exception {
        FenrizaAttributes attributes = new FenrizaAttributes();
        attributes.addAttributes("name", "Ann");
        Bundle arguments = chat.arguments("bot1");
        arguments.putString("attributes", attributes.value());
        WebView web = open(arguments);

        // set_attributes needs the user id that init returns, so it always comes second.
        assertEquals(Arrays.asList("/api/init/", "/api/user/set_attributes/device_android"), chat.server.calls());
        JSONObject variables = chat.server.user(FenrizaUtils.getFenrizaUserID(chat.host)).getJSONObject("variables");
        assertEquals("Ann", variables.getString("name"));
        // Without showHeader the URL carries hideHead=0.
        assertEquals(chat.server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());

        FenrizaUtils.clearUserData(chat.host);
        fragment = chat.host.show(new FenrizaFragment(), arguments);
        // The fragment is removed before settle() runs its queued work, yet the attributes still
        // reach the new user made by this init.
        chat.host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        chat.settle();
        assertEquals("Ann", chat.server.user(FenrizaUtils.getFenrizaUserID(chat.host)).getJSONObject("variables").getString("name"));
    }

    @Test
    public void reopeningReusesTheSessionUntilTheBotOrDataChange() {
        open(chat.arguments("bot1"));
        String user = FenrizaUtils.getFenrizaUserID(chat.host);

        WebView web = open(chat.arguments("bot1"));
        // Opening bot1 again reuses the saved session: still one server call and the same user id.
        assertEquals(1, chat.server.calls().size());
        assertEquals(chat.server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());
        assertEquals(user, FenrizaUtils.getFenrizaUserID(chat.host));

        Bundle changedData = chat.arguments("bot1");
        changedData.putString("data", "plan=gold");
        // Changed data triggers a new init, which makes 2 calls.
        open(changedData);
        assertEquals(2, chat.server.calls().size());

        // Switching to bot2 runs init again, the third call.
        web = open(chat.arguments("bot2"));
        assertEquals(3, chat.server.calls().size());
        assertEquals(chat.server.url() + "/hostedbot/?botId=bot2&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());

        // A saved session of an empty JSON object holds none of the stored fields, so the next
        // open runs init a fourth time.
        chat.host.getSharedPreferences(FenrizaUtils.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(FenrizaUtils.DATA_KEY, "{}").commit();
        web = open(chat.arguments("bot2"));
        assertEquals(4, chat.server.calls().size());
        assertEquals(chat.server.url() + "/hostedbot/?botId=bot2&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = Page.ScriptsWebView.class)
    public void finishedPageGetsTheSessionAndShows() throws Exception {
        WebView web = open(chat.arguments("bot1"));
        JSONObject session = new JSONObject(savedSession());
        String user = session.getString("flb_uid");

        // onPageFinished is called by hand with the loaded URL, as a WebView would at the end of
        // loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        Page.ScriptsWebView page = Shadow.extract(web);
        // Each localStorage key is prefixed with the bot id; for user u, bot_with_user_id gets
        // bot1-u.
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_bot_user_id','" + user + "');"));
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_botid','bot1');"));
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_token','" + session.getString("token") + "');"));
        assertTrue(page.scripts.contains("localStorage.setItem('bot1flbai_bot_with_user_id','bot1-" + user + "');"));
        // Calling flb_init comes last, after all the session values are stored.
        assertEquals("setTimeout(()=>{window.flb_init(false)},200)", page.scripts.get(page.scripts.size() - 1));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.flb_connection_view).getVisibility());
    }

    @Test
    public void offlineShowsTheNoConnectionOverlayAndHostOverlaysReplaceTheBuiltInOnes() {
        FenrizaUtils.setLoadingView(chat.host, android.R.layout.simple_list_item_1);
        fragment = chat.host.show(new FenrizaFragment(), chat.arguments("bot1"));
        // The host's loading layout is checked before settle(), while init is still pending.
        assertNotNull(fragment.requireView().findViewById(R.id.flb_connection_view).findViewById(android.R.id.text1));
        chat.settle();
        // Clearing the record lets the last check show that the offline open made no server call.
        chat.server.calls().clear();

        shadowOf((ConnectivityManager) chat.host.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        FenrizaUtils.setNoInternetConnectionView(chat.host, android.R.layout.simple_list_item_2);
        WebView web = open(chat.arguments("bot1"));

        View noInternet = fragment.requireView().findViewById(R.id.flb_nointernet_view);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        assertNotNull(noInternet.findViewById(android.R.id.text2));
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(chat.server.calls().isEmpty());
    }

    @Test
    public void linksLeaveTheChatExceptOnItsDomainAndWindowCloseReachesTheHost() {
        WebView web = open(chat.arguments("bot1"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("callback://order?id=5")));
        assertEquals(Uri.parse("callback://order?id=5"), chat.host.callbacks.get(0));

        // A link on the chat's own domain is left to the WebView (false) and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, Page.request(chat.server.url() + "/hostedbot/help")));
        assertNull(shadowOf(chat.host).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://example.org/terms")));
        assertEquals(Uri.parse("https://example.org/terms"), shadowOf(chat.host).getNextStartedActivity().getData());
        // mailto links also leave as ACTION_VIEW intents.
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("mailto:help@example.org")));
        Intent mail = shadowOf(chat.host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.org"), mail.getData());
        // From here only activities that something can handle are started, so tel finds no
        // handler, yet the client still consumes it.
        shadowOf(chat.host.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("tel:123")));

        shadowOf(web).getWebChromeClient().onCloseWindow(web);
        assertEquals(1, chat.host.chatWindowsClosed);
    }

    @Test
    public void fileUploadReturnsTheChosenFileOrNullAndToastsWithoutAChooser() {
        WebView web = open(chat.arguments("bot1"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri photo = Uri.parse("content://media/photo/1");

        Page.Files chosen = new Page.Files();
        assertTrue(chrome.onShowFileChooser(web, chosen, Page.chooser()));
        // RESULT_OK with data gives the callback a one-element array.
        shadowOf(chat.host).receiveResult(shadowOf(chat.host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen.answers.get(0));

        Page.Files cancelled = new Page.Files();
        chrome.onShowFileChooser(web, cancelled, Page.chooser());
        shadowOf(chat.host).receiveResult(shadowOf(chat.host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null.
        assertNull(cancelled.answers.get(0));

        shadowOf(chat.host.getApplication()).checkActivities(true);
        // With no activity to handle the chooser intent, onShowFileChooser returns false and a
        // toast reports it.
        assertFalse(chrome.onShowFileChooser(web, new Page.Files(), Page.chooser()));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreGrantedToTheChatDomainOnly() {
        WebView web = open(chat.arguments("bot1"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        Page.Permission fromChat = new Page.Permission(chat.server.url(), PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(fromChat);
        // The chat domain is granted everything it asked for, video included, unlike
        // ChatbotFragment, which grants audio only.
        assertArrayEquals(fromChat.getResources(), fromChat.granted);

        Page.Permission other = new Page.Permission("https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(other);
        // Any other origin is denied outright.
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    @Test
    public void aLoadErrorLoadsABlankPage() {
        WebView web = open(chat.arguments("bot1"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, Page.request(chat.server.url() + "/logo.png", false), Page.error());
        // A subresource error leaves the chat URL loaded.
        assertEquals(chat.server.url() + "/hostedbot/?botId=bot1&device=1&hideHead=0", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, Page.request(chat.server.url() + "/hostedbot/"), Page.error());
        // A main-frame error loads about:blank, here checked without idling the looper.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void showSessionsAsksThePageForItsConversations() {
        WebView web = open(chat.arguments("bot1"));
        fragment.showSessions();
        // showSessions asks the page to run its getConversations function through
        // evaluateJavascript.
        assertEquals("javascript:getConversations()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aHostWithoutTheListenerFailsAtAttach() {
        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A bare FragmentActivity implements neither listener, so attaching either fragment must
        // throw, and both throw the same message ending.
        for (Fragment chat : new Fragment[] {new FenrizaFragment(), new ChatbotFragment()}) {
            try {
                plain.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().endsWith(" must implement OnFragmentInteractionListener"));
            }
        }
    }
}
