/*
 * Drives the WebView's page from a background thread by running one JavaScript function on the
 * main thread and waiting for its reply. findAll() asks for a snapshot of every match and wraps
 * each one, by tag, as an InputElement, a SeatSelect or a PageElement that keeps the selector and
 * the match index. Those elements later call run() with an action to click, set a value or pick an
 * option. Every call finds the matches again, so an index refers to whatever element holds that
 * position when the call runs.
 */
package ticket.rob.core.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ticket.rob.core.thread.ThreadUtils;

/** Reads and drives the page's elements. Its callers run off the main thread. */
public class PageDom {
    /**
     * The page function. Its one argument is the JSON array [selector type, selector value, index,
     * action, value]; "find" gives a snapshot of each match, the other actions act on match index.
     */
    private static final String SCRIPT = "(function(a){"
            + "var l=Array.prototype.filter.call(a[0]=='id'?[document.getElementById(a[1])]:document.getElementsByClassName(a[1]),function(e){return e;});"
            + "if(a[3]=='find')return l.map(function(e){var at={};for(var i=0;i<e.attributes.length;i++)at[e.attributes[i].name]=e.attributes[i].value;"
            + "return {tag:e.tagName.toLowerCase(),text:e.innerText,attrs:at,options:Array.prototype.map.call(e.options||[],function(o){return {code:o.value,name:o.text};})};});"
            + "var e=l[a[2]];if(!e)return false;"
            + "if(a[3]=='click'){e.click();return true;}"
            + "if(a[3]=='set')e.value=a[4];"
            + "else for(var i=0;i<e.options.length;i++)if((a[3]=='value'?e.options[i].value:e.options[i].text)==a[4])e.selectedIndex=i;"
            + "['input','change'].forEach(function(t){e.dispatchEvent(new Event(t,{bubbles:true}));});"
            + "return true;})";
    private final WebPage webPage;

    public PageDom(WebPage webPage) {
        this.webPage = webPage;
    }

    /** The first match, or null. */
    public PageElement find(ElementSelector selector) {
        // Runs a full "find", so it costs as much as findAll and snapshots every match.
        List<PageElement> elements = findAll(selector);
        return elements.isEmpty() ? null : elements.get(0);
    }

    public List<PageElement> findAll(ElementSelector selector) {
        List<PageElement> elements = new ArrayList<>();
        try {
            // The reply is JSON. A failed lookup gives false and a timeout gives "null"; neither
            // parses as an array, so the exception below is caught and the list comes back empty.
            JSONArray found = new JSONArray(run(selector, 0, "find", null));
            for (int i = 0; i < found.length(); i++) {
                JSONObject snapshot = found.getJSONObject(i);
                String tag = snapshot.getString("tag");
                // Input and select tags get their subclasses so callers can cast to InputElement
                // or SeatSelect; every other tag becomes a plain PageElement.
                PageElement element = "input".equals(tag) ? new InputElement(this, selector, i)
                        : "select".equals(tag) ? new SeatSelect(this, selector, i) : new PageElement(this, selector, i);
                // Keeping the snapshot spares the getters another round trip to the page until
                // cache is cleared.
                element.cache = snapshot;
                elements.add(element);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elements;
    }

    /** Runs the page function on the main thread and waits up to 10 s for its JSON-encoded answer. */
    String run(ElementSelector selector, int index, String action, String value) {
        // The arguments are passed as a JSON array, so strings are quoted and escaped as JSON, and
        // a null value becomes JSON null.
        String script = SCRIPT + "(" + new JSONArray(Arrays.asList(selector.type, selector.value, index, action, value)) + ")";
        // The queue holds one item and offer never blocks, so the main thread's callback never
        // waits on it.
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        // evaluateJavascript has to run on the main thread; its callback hands the JSON-encoded
        // result to the thread waiting below.
        ThreadUtils.mainHandler.post(() -> webPage.webView.evaluateJavascript(script, answer::offer));
        try {
            // The wait happens on the calling thread, so run() must not be called on the main
            // thread. There the posted script could not run until the wait ended, and every call
            // would take the full 10 s and give "null".
            String result = answer.poll(10, TimeUnit.SECONDS);
            return result == null ? "null" : result;
        } catch (InterruptedException e) {
            // An interrupt is treated like a timeout, and the interrupted flag is left cleared.
            return "null";
        }
    }
}
