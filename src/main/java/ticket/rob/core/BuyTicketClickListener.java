/*
 * Finishes the activity it was built with on any click of the view it is attached to.
 */
package ticket.rob.core;

import android.app.Activity;
import android.view.View;

/** Closes the dialog when the locked-screen success panel is tapped. */
public class BuyTicketClickListener implements View.OnClickListener {
    private final Activity activity;

    public BuyTicketClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
