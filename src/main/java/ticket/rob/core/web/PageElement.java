/*
 * Points at one match of a selector by its position. Tag, text, attributes and options are read
 * from a snapshot that PageDom took, while each action goes to the page again through PageDom.run.
 */
package ticket.rob.core.web;

import org.json.JSONObject;

import java.util.List;

/** An element of the page, found by its selector and its place among the matches. */
public class PageElement {
    /** The element's snapshot: tag, text, attrs and options; null makes refresh() read it again. */
    public JSONObject cache;
    final PageDom pageDom;
    final ElementSelector selector;
    final int index;

    PageElement(PageDom pageDom, ElementSelector selector, int index) {
        this.pageDom = pageDom;
        this.selector = selector;
        this.index = index;
    }

    public String getText() {
        refresh();
        return cache.optString("text");
    }

    public String getAttribute(String name) {
        refresh();
        // A missing attribute gives null.
        return cache.optJSONObject("attrs").optString(name, null);
    }

    public void refresh() {
        if (cache == null) {
            List<PageElement> found = pageDom.findAll(selector);
            // If the page now has fewer matches, cache stays null, and the getter that called
            // refresh() then throws NullPointerException.
            if (index < found.size()) {
                cache = found.get(index).cache;
            }
        }
    }

    public void click() {
        // The click goes to whatever element holds this index when the call runs, which may not be
        // the element that was snapshotted.
        pageDom.run(selector, index, "click", null);
    }

    /** Selects the option whose shown text is text. */
    public void selectByText(String text) {
        pageDom.run(selector, index, "text", text);
    }
}
