/*
 * Stand-in for im.delight's AdvancedWebView, which no registry here serves: a plain WebView that
 * a layout inflates.
 */
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    /**
     * Does no setup beyond WebView's own, unlike the library's class, which configures the view
     * when it is built.
     */
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
