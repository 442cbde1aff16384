/*
 * JUnit rule that before each test starts a local HTTPS chat server knowing bot1 and bot2, sends
 * AsyncTask work to a paused executor and builds an ExampleHostActivity, and after it stops the
 * server. Tests build arguments with arguments(), open fragments with open() and call settle() to
 * drain queued work before asserting.
 */
package app.fenriza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import chatserver.ChatServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example host with the chat server stand-in (knowing bot1 and bot2) on this machine; the SDK's
 * AsyncTasks wait until settle() runs them and their results to the end.
 */
public class ChatRule extends ExternalResource {

    ChatServer server;
    ExampleHostActivity host;
    private PausedExecutorService background;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the server pick a free port, so the real address is only known through
        // url(), which arguments() reads.
        server = new ChatServer(0, "bot1", "bot2");
        background = new PausedExecutorService();
        // This must come before the activity is built, so any AsyncTask started while a fragment
        // is created waits in background until settle() drains it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    @Override
    protected void after() {
        server.stop();
    }

    Bundle arguments(String botId) {
        Bundle arguments = new Bundle();
        arguments.putString("bot_id", botId);
        arguments.putString("key", "K");
        // The domain is the server's own url, so every SDK call reaches this server on its chosen
        // port.
        arguments.putString("domain", server.url());
        return arguments;
    }

    /** Opens a FenrizaFragment in the host and runs its server calls to the end. */
    FenrizaFragment open(Bundle arguments) {
        FenrizaFragment fragment = host.show(new FenrizaFragment(), arguments);
        settle();
        return fragment;
    }

    void settle() {
        // Alternates idling the main looper and draining the executor until a pass runs no
        // background task, because a finished task posts its result to the main looper, and that
        // result can start another task, e.g. init followed by set_attributes.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
