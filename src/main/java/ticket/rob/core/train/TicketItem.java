/*
 * One wanted seat type: the results-table column key, the shown name, and the select value used on
 * the order form.
 */
package ticket.rob.core.train;

import java.io.Serializable;

/** A seat type. */
public class TicketItem implements Serializable {
    /** The results-table column of this seat type. */
    public String key;
    public String seatName;
    /** Its code in the order form's seat-type select. */
    private final String id;

    public TicketItem(String key, String seatName, String id) {
        this.key = key;
        this.seatName = seatName;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
