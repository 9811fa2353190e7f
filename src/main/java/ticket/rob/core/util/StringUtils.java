/*
 * Holds the app-wide Context plus small null-tolerant helpers for addresses, lists and text, and
 * for a private preferences file named "flags".
 */
package ticket.rob.core.util;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ticket.rob.core.train.SeatOption;
import ticket.rob.core.train.TicketItem;

public class StringUtils {
    /** The app's Context, handed in by the Application. */
    public static Context context;

    /** The address without its query and fragment; null gives "". */
    public static String normalize(String url) {
        if (url == null) {
            return "";
        }
        return url.split("[?#]", 2)[0];
    }

    public static List<TicketItem> getTickets(SeatOption seat) {
        // Gives an empty, unmodifiable list when the train has no seat types, so callers can loop
        // over the result without a null check.
        return seat.tickets == null ? Collections.emptyList() : seat.tickets;
    }

    public static boolean isErrorText(String text) {
        // Null, empty or whitespace-only text counts as an error.
        return !hasText(text);
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static void saveFlag(String key, String value) {
        // apply() writes in the background; the tests read the value back from the same "flags"
        // preferences.
        context.getSharedPreferences("flags", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
