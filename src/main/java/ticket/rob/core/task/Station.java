/*
 * A station's code and shown name, Serializable so it can be stored inside a saved TicketTask.
 */
package ticket.rob.core.task;

import java.io.Serializable;

public class Station implements Serializable {
    /** The site's station code, such as "BJP". */
    public String code;
    public String name;

    public Station(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
