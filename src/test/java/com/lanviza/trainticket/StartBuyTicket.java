/*
 * Turns one -Dtask string into a TicketTask, launches BuyTicketActivity with it under Robolectric
 * and prints what the activity shows; it asserts nothing, so it fails only when parsing or
 * start-up throws.
 */
package com.lanviza.trainticket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ticket.rob.core.model.passenger.Passenger;
import ticket.rob.core.task.Station;
import ticket.rob.core.task.TicketTask;
import ticket.rob.core.train.SeatOption;
import ticket.rob.core.train.TicketItem;

/**
 * The start (not a test): plays Android's part for the task given as -Dtask, starts the booking
 * dialog with it and prints the dialog's status line and the address its WebView loaded. The task:
 * from;to;date;passengers;train;train..., a station as code:name, passengers as name,name, a train
 * as seatCode:name:seat types, a seat type as key/name/id, e.g.
 * BJP:北京;SHH:上海;2027-01-05;张三,李四;240000G1010C:G101:ZE/二等座/O,ZY/一等座/M;240000G1050B:G105:ZE/二等座/O
 */
@RunWith(RobolectricTestRunner.class)
public class StartBuyTicket {
    @Test
    public void start() {
        // Without -Dtask this throws on null; the example splits into six fields, four fixed and
        // two trains.
        String[] fields = System.getProperty("task").split(";");
        // A station is split at colons into code then name, so BJP:北京 gives BJP and 北京.
        String[] from = fields[0].split(":");
        String[] to = fields[1].split(":");
        List<Passenger> passengers = new ArrayList<>();
        for (String name : fields[3].split(",")) {
            passengers.add(new Passenger(name));
        }
        List<SeatOption> seats = new ArrayList<>();
        // Fields from index 4 on are trains; with none, the task gets no seat options.
        for (int i = 4; i < fields.length; i++) {
            String[] train = fields[i].split(":");
            List<TicketItem> tickets = new ArrayList<>();
            for (String seatType : train[2].split(",")) {
                String[] item = seatType.split("/");
                tickets.add(new TicketItem(item[0], item[1], item[2]));
            }
            seats.add(new SeatOption(train[0], train[1], tickets));
        }
        TicketTask task = new TicketTask("1", new Station(from[0], from[1]), new Station(to[0], to[1]), fields[2], seats, passengers);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyTicketActivity.class).putExtra("task", task);
        // setup() runs create, start, resume and visible, so the activity's start-up work is done
        // before the reads below.
        BuyTicketActivity activity = Robolectric.buildActivity(BuyTicketActivity.class, intent).setup().get();
        System.out.println(activity.statusText.getText());
        // This is null if the WebView never loaded a URL.
        System.out.println(shadowOf(activity.webPage.webView).getLastLoadedUrl());
    }
}
