/*
 * A select element whose options are read from its snapshot and chosen by value through the page
 * function, which then fires input and change events.
 */
package ticket.rob.core.web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A select of the page, such as the order form's seat types. */
public class SeatSelect extends PageElement {
    SeatSelect(PageDom pageDom, ElementSelector selector, int index) {
        super(pageDom, selector, index);
    }

    public List<SeatOptionItem> getOptions() {
        refresh();
        List<SeatOptionItem> items = new ArrayList<>();
        // The options reflect the page at snapshot time; set cache to null first to read them
        // again.
        JSONArray options = cache.optJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            items.add(new SeatOptionItem(option.optString("code"), option.optString("name")));
        }
        return items;
    }

    public void select(SeatOptionItem option) {
        // Matches by value rather than shown text. If several options share the value, each is
        // selected in turn and the last one wins; if none matches, the selection stays as it was,
        // but input and change still fire.
        pageDom.run(selector, index, "value", option.code);
    }

    public static class SeatOptionItem {
        /** The option's value. */
        public final String code;
        /** The option's shown text. */
        public final String name;

        SeatOptionItem(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
