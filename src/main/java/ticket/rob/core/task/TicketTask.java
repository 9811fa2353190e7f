/*
 * The stored description of one booking job: the route, the date in yyyy-MM-dd form, the wanted
 * trains and seat types by priority, the passengers, and retry bookkeeping. TaskManager stores it
 * by id, and the booking screen receives it as the "task" intent extra, which is why it and
 * everything it holds is Serializable.
 */
package ticket.rob.core.task;

import java.io.Serializable;
import java.util.List;

import ticket.rob.core.model.passenger.Passenger;
import ticket.rob.core.train.SeatOption;

public class TicketTask implements Serializable {
    public String id;
    public Station fromStation;
    public Station toStation;
    /** yyyy-MM-dd */
    public String trainDate;
    /** The wanted trains, by priority. */
    public List<SeatOption> seats;
    public List<Passenger> passengers;
    public int retryCount;
    public long lastUpdate;

    public TicketTask(String id, Station fromStation, Station toStation, String trainDate, List<SeatOption> seats, List<Passenger> passengers) {
        this.id = id;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.trainDate = trainDate;
        this.seats = seats;
        this.passengers = passengers;
    }
}
