/*
 * Normalizes a loosely written date to ISO form, the form the booking screen writes into date
 * fields.
 */
package ticket.rob.core.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateUtils {
    /** "2027-1-5" gives "2027-01-05"; text that isn't such a date comes back unchanged. */
    public static String formatDate(String date) {
        try {
            // The y-M-d pattern accepts one- or two-digit months and days, and LocalDate.toString
            // always pads them, so "2027-1-5" becomes "2027-01-05".
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("y-M-d")).toString();
        } catch (DateTimeParseException e) {
            return date;
        }
    }
}
