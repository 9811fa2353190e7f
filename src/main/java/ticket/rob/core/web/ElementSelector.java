/*
 * Tells PageDom's page function how to find elements: by id, which gives at most one match, or by
 * class names. Instances come only from the two factories.
 */
package ticket.rob.core.web;

public class ElementSelector {
    /** "id" or "class". */
    public final String type;
    public final String value;

    private ElementSelector(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public static ElementSelector byId(String id) {
        return new ElementSelector("id", id);
    }

    /** The elements that have all of the space-separated class names. */
    public static ElementSelector byClass(String names) {
        return new ElementSelector("class", names);
    }
}
