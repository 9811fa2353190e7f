/*
 * Hands the application Context to StringUtils at start-up, so static helpers can reach system
 * services and storage.
 */
package com.lanviza.trainticket;

import android.app.Application;

import ticket.rob.core.util.StringUtils;

public class TrainTicketApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StringUtils.context = this;
    }
}
