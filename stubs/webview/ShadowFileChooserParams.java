/*
 * Stand-in for the part of the WebView engine (Chromium) that reads a file chooser's result: on a device,
 * WebChromeClient.FileChooserParams.parseResult hands the result to the installed WebView provider,
 * which Robolectric does not have. This shadow does that work here: RESULT_OK with data gives the chosen
 * URIs (each clip item, else the data URI), anything else gives null. robolectric.properties installs it.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Clip data wins over the data URI even when both are set, and a clip item without a URI leaves a
 * null entry.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
