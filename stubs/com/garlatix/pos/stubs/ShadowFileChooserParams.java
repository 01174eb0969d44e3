/*
 * Stand-in for a host part: the WebView provider behind WebChromeClient.FileChooserParams, which
 * Robolectric lacks. A Robolectric shadow, registered for every run in robolectric.properties,
 * that answers parseResult as the WebView does: the picked Uris (each item of the result's clip
 * data, else its data) when the result is RESULT_OK, null otherwise.
 */
package com.garlatix.pos.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
