/*
 * One wanted train for a TicketTask. It pairs the codes the results page and the order page use
 * with the train's seat types, in order of preference.
 */
package ticket.rob.core.train;

import java.io.Serializable;
import java.util.List;

/** A wanted train. */
public class SeatOption implements Serializable {
    /** The train's number as the results page uses it in cell ids and booking buttons. */
    public String seatCode;
    /** The train's code as the order page's title shows it, such as "G101". */
    public String name;
    /** The wanted seat types, by priority. */
    public List<TicketItem> tickets;

    public SeatOption(String seatCode, String name, List<TicketItem> tickets) {
        this.seatCode = seatCode;
        this.name = name;
        this.tickets = tickets;
    }
}
