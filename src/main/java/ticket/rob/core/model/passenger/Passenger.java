/*
 * A traveller by name; Serializable so it can be stored inside a TicketTask.
 */
package ticket.rob.core.model.passenger;

import java.io.Serializable;

public class Passenger implements Serializable {
    public String name;

    public Passenger(String name) {
        this.name = name;
    }
}
