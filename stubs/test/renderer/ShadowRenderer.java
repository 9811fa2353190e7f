// Stand-in for the WebView's renderer. Robolectric's WebView runs no JavaScript, so this shadow holds
// the page as a jsoup Document that the test sets, answers PageDom's page function on it as a WebView
// would (the JSON-encoded result through the callback), records each click and leaves every other
// script to ShadowWebView.
package renderer;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowRenderer extends ShadowWebView {
    public Document page = Jsoup.parse("");
    /** The id of each clicked element, in order. */
    public final List<String> clicks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        int args = script.indexOf("})([");
        if (!script.startsWith("(function(a){") || args < 0) {
            super.evaluateJavascript(script, callback);
            return;
        }
        try {
            // The callback runs at once, before evaluateJavascript returns, while a real WebView
            // delivers the result later on the UI thread.
            callback.onReceiveValue(answer(new JSONArray(script.substring(args + 3, script.length() - 1))));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** a: [selector type, selector value, index, action, value]. */
    private String answer(JSONArray a) throws JSONException {
        Elements found = new Elements();
        if ("id".equals(a.getString(0))) {
            Element byId = page.getElementById(a.getString(1));
            if (byId != null) {
                found.add(byId);
            }
        } else {
            found = page.select("." + a.getString(1).trim().replaceAll("\\s+", "."));
        }
        String action = a.getString(3);
        if ("find".equals(action)) {
            JSONArray snapshots = new JSONArray();
            for (Element e : found) {
                JSONObject attrs = new JSONObject();
                for (Attribute attribute : e.attributes()) {
                    attrs.put(attribute.getKey(), attribute.getValue());
                }
                JSONArray options = new JSONArray();
                for (Element option : e.select("option")) {
                    options.put(new JSONObject().put("code", option.attr("value")).put("name", option.text()));
                }
                snapshots.put(new JSONObject().put("tag", e.tagName()).put("text", e.text()).put("attrs", attrs).put("options", options));
            }
            return snapshots.toString();
        }
        int index = a.getInt(2);
        if (index >= found.size()) {
            return "false";
        }
        Element e = found.get(index);
        if ("click".equals(action)) {
            // A click is only recorded: no event reaches the element and the page stays as it was,
            // unlike a browser, where the click dispatches to its handlers.
            clicks.add(e.id());
        } else if ("set".equals(action)) {
            e.val(a.getString(4));
        } else {
            for (Element option : e.select("option")) {
                if (a.getString(4).equals("value".equals(action) ? option.attr("value") : option.text())) {
                    e.select("option").removeAttr("selected");
                    option.attr("selected", true);
                }
            }
        }
        return "true";
    }
}
