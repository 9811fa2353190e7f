/*
 * A text input among PageDom's matches, written through the page function's "set" action.
 */
package ticket.rob.core.web;

public class InputElement extends PageElement {
    InputElement(PageDom pageDom, ElementSelector selector, int index) {
        super(pageDom, selector, index);
    }

    /** Sets the value and fires input and change. */
    public void setValue(String value) {
        pageDom.run(selector, index, "set", value);
    }
}
