/*
 * Minimal host for the tests: show() attaches any fragment with its arguments as the sole content,
 * and the two listener methods record their calls in public fields that tests assert on.
 */
package app.fenriza;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Example host app: the part a host writes to embed the SDK. It implements the listener of both
 * fragments, adds a fragment with its arguments into its content view and records what it is told.
 */
public class ExampleHostActivity extends FragmentActivity
        implements FenrizaFragment.OnFenrizaInteractionListener, ChatbotFragment.OnFenrizaInteractionListener {

    /**
     * Each uri passed to onCallback, in arrival order.
     */
    public final List<Uri> callbacks = new ArrayList<>();
    public int chatWindowsClosed;

    public <T extends Fragment> T show(T fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        // commitNow makes the fragment's view exist when show() returns, so callers can query it
        // at once; replace drops the fragment that show() put there before.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Override
    public void onCallback(Uri uri) {
        callbacks.add(uri);
    }

    @Override
    public void onChatWindowClosed() {
        chatWindowsClosed++;
    }
}
