package com.lanviza.trainticket;

import a.b.k.p;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import ticket.rob.core.BuyTicketClickListener;
import ticket.rob.core.ScreenWakeHelper;
import ticket.rob.core.WebViewCallback;
import ticket.rob.core.account.LoginChecker;
import ticket.rob.core.login.LoginRunnable;
import ticket.rob.core.login.LoginSession;
import ticket.rob.core.model.passenger.Passenger;
import ticket.rob.core.task.TaskManager;
import ticket.rob.core.task.TicketTask;
import ticket.rob.core.thread.ThreadUtils;
import ticket.rob.core.train.SeatOption;
import ticket.rob.core.train.TicketItem;
import ticket.rob.core.util.DateUtils;
import ticket.rob.core.util.StringUtils;
import ticket.rob.core.web.ElementSelector;
import ticket.rob.core.web.InputElement;
import ticket.rob.core.web.PageDom;
import ticket.rob.core.web.PageElement;
import ticket.rob.core.web.PageEventListener;
import ticket.rob.core.web.PageLoadListener;
import ticket.rob.core.web.SeatSelect;
import ticket.rob.core.web.WebPage;
import ticket.rob.core.webview.WebViewWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyTicketActivity extends Activity {
    public TicketTask ticketTask;
    public int buyState = 0;
    public WebPage webPage;
    public PageDom pageDom;
    public TextView statusText;
    public Handler handler;
    /**
     * This is the delay in milliseconds (one minute) before refreshTask calls retryRefresh.
     */
    public int refreshInterval = 60000;
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            BuyTicketActivity.retryRefresh(BuyTicketActivity.this);
        }
    };
    public PageLoadListener pageLoadListener = new PageLoadListener() {
        @Override
        public void onPageLoaded(String rawUrl) {
            final String url = StringUtils.normalize(rawUrl);
            // Form filling runs 100 ms after the load callback. Only the query page URL gets its
            // inputs set.
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    // Query page loaded: fill in stations and date, then search
                    if (p.g0(33).equals(url)) {
                        InputElement ipt = (InputElement) BuyTicketActivity.this.pageDom.find(ElementSelector.byId("fromStation"));
                        ipt.setValue(BuyTicketActivity.this.ticketTask.fromStation.code);
                        InputElement ipt2 = (InputElement) BuyTicketActivity.this.pageDom.find(ElementSelector.byId("fromStationText"));
                        ipt2.setValue(BuyTicketActivity.this.ticketTask.fromStation.name);
                        InputElement ipt3 = (InputElement) BuyTicketActivity.this.pageDom.find(ElementSelector.byId("toStation"));
                        ipt3.setValue(BuyTicketActivity.this.ticketTask.toStation.code);
                        InputElement ipt4 = (InputElement) BuyTicketActivity.this.pageDom.find(ElementSelector.byId("toStationText"));
                        ipt4.setValue(BuyTicketActivity.this.ticketTask.toStation.name);
                        InputElement ipt5 = (InputElement) BuyTicketActivity.this.pageDom.find(ElementSelector.byId("train_date"));
                        ipt5.setValue(BuyTicketActivity.this.ticketTask.trainDate);
                        PageElement submit = BuyTicketActivity.this.pageDom.find(ElementSelector.byId("query_ticket"));
                        submit.click();
                    }
                }
            }, 100L);
        }
    };
    public PageEventListener pageEventListener = new PageEventListener() {
        @Override
        public void onResponse(final String rawUrl, final String content) {
            // Responses are handled 500 ms after they arrive, and each branch matches the
            // normalized URL.
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    String url = StringUtils.normalize(rawUrl);
                    if (url.startsWith(p.g0(31))) {
                        // Try each wanted seat type of each train: book it if available, else join the waiting list
                        for (SeatOption seat : BuyTicketActivity.this.ticketTask.seats) {
                            for (TicketItem ticket : StringUtils.getTickets(seat)) {
                                boolean clicked = false;
                                PageElement td = BuyTicketActivity.this.pageDom.find(ElementSelector.byId(ticket.key + "_" + seat.seatCode));
                                if (td != null) {
                                    String text = td.getText();
                                    // Error text, the g0(26) and g0(40) strings and "--" all mean
                                    // no direct booking for this seat.
                                    if (StringUtils.isErrorText(text) || p.g0(26).equals(text) || p.g0(40).equals(text) || "--".equals(text)) {
                                        clicked = false;
                                    } else {
                                        PageElement enabledBtn = null;
                                        List<PageElement> btns = BuyTicketActivity.this.pageDom.findAll(ElementSelector.byClass("btn72"));
                                        if (StringUtils.isNotEmpty(btns)) {
                                            for (PageElement btn : btns) {
                                                String onclick = btn.getAttribute("onclick");
                                                if (StringUtils.hasText(onclick)) {
                                                    String[] parts = onclick.split("','");
                                                    // The onclick value is split on "','" and must have
                                                    // at least three fields; the third must equal
                                                    // seatCode exactly. The first matching btn72 button
                                                    // on the page is clicked, whichever row it belongs
                                                    // to.
                                                    if (parts.length > 2 && seat.seatCode.equals(parts[2])) {
                                                        enabledBtn = btn;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (enabledBtn != null) {
                                            enabledBtn.click();
                                            clicked = true;
                                        }
                                    }
                                }
                                // The first clicked seat ends the whole scan, so later trains and
                                // seat types are not tried.
                                if (clicked) {
                                    // buyState 1 means a booking button was clicked. Only in this
                                    // state does the passenger response go on to fill the order.
                                    BuyTicketActivity.this.buyState = 1;
                                    BuyTicketActivity.this.statusText.setText("正在购买" + BuyTicketActivity.this.ticketTask.trainDate + "日" + BuyTicketActivity.this.ticketTask.fromStation.name + "至" + BuyTicketActivity.this.ticketTask.toStation.name + "的" + ticket.seatName + "票");
                                    return;
                                }
                                // The same cell is looked up again for the waiting-list case. The
                                // cell is clicked only when its text equals the g0(40) string.
                                boolean waitlisted = false;
                                PageElement td2 = BuyTicketActivity.this.pageDom.find(ElementSelector.byId(ticket.key + "_" + seat.seatCode));
                                if (td2 != null) {
                                    String text2 = td2.getText();
                                    if (StringUtils.hasText(text2) && p.g0(40).equals(text2)) {
                                        td2.click();
                                        waitlisted = true;
                                    }
                                }
                                if (waitlisted) {
                                    BuyTicketActivity.this.statusText.setText("正在后补" + BuyTicketActivity.this.ticketTask.trainDate + "日" + BuyTicketActivity.this.ticketTask.fromStation.name + "至" + BuyTicketActivity.this.ticketTask.toStation.name + "的" + ticket.seatName + "票");
                                    // buyState 2 means the waiting-list cell was clicked instead
                                    // of a booking button.
                                    BuyTicketActivity.this.buyState = 2;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    if (url.equals(p.g0(35))) {
                        // Passenger data is acted on only after a booking click. The same response
                        // in any other state is ignored.
                        if (BuyTicketActivity.this.buyState == 1) {
                            // Pick the task's passengers and a seat type for each, then submit the order
                            ArrayList<String> passengerValues = new ArrayList<>();
                            // A JSONException skips passenger and seat selection. Any ids
                            // collected before the failure are still clicked, and the order is
                            // still submitted.
                            try {
                                JSONObject rootObject = new JSONObject(content);
                                JSONObject dataObject = rootObject.getJSONObject("data");
                                JSONArray normalPassengers = dataObject.getJSONArray("normal_passengers");
                                for (int i = 0; i < normalPassengers.length(); i++) {
                                    JSONObject passenger = normalPassengers.getJSONObject(i);
                                    String passengerName = passenger.getString("passenger_name");
                                    for (Passenger person : BuyTicketActivity.this.ticketTask.passengers) {
                                        if (passengerName.equals(person.name)) {
                                            // The id comes from the passenger's position in the
                                            // server list, so the third entry becomes
                                            // normalPassenger_2. A name that matches two task
                                            // passengers is added twice and clicked twice.
                                            passengerValues.add("normalPassenger_" + i);
                                        }
                                    }
                                }
                                PageElement title = BuyTicketActivity.this.pageDom.find(ElementSelector.byId("ticket_tit_id"));
                                String titleText = title.getText();
                                SeatOption matchedSeat = null;
                                for (SeatOption seat : BuyTicketActivity.this.ticketTask.seats) {
                                    // The first task seat whose name appears in the title wins, so
                                    // the order of ticketTask.seats sets the priority.
                                    if (titleText.contains(seat.name)) {
                                        matchedSeat = seat;
                                        break;
                                    }
                                }
                                if (matchedSeat != null) {
                                    List<TicketItem> seatTickets = StringUtils.getTickets(matchedSeat);
                                    int index = 0;
                                    while (index < BuyTicketActivity.this.ticketTask.passengers.size()) {
                                        // The index is raised before the lookup, so select ids are
                                        // 1-based. For two passengers this reads seatType_1 and
                                        // seatType_2.
                                        index++;
                                        SeatSelect seatTypeSelect = (SeatSelect) BuyTicketActivity.this.pageDom.find(ElementSelector.byId("seatType_" + index));
                                        List<SeatSelect.SeatOptionItem> options = seatTypeSelect.getOptions();
                                        boolean selected = false;
                                        for (TicketItem ticket : seatTickets) {
                                            for (SeatSelect.SeatOptionItem option : options) {
                                                if (ticket.getId().equals(option.code)) {
                                                    seatTypeSelect.select(option);
                                                    selected = true;
                                                    break;
                                                }
                                            }
                                            if (selected) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            for (String id : passengerValues) {
                                PageElement ele = BuyTicketActivity.this.pageDom.find(ElementSelector.byId(id));
                                ele.click();
                            }
                            PageElement orderBtn = BuyTicketActivity.this.pageDom.find(ElementSelector.byId("submitOrder_id"));
                            orderBtn.click();
                        }
                    } else if (url.equals(p.g0(36))) {
                        BuyTicketActivity.clickQrSubmit(BuyTicketActivity.this, content);
                    } else if (url.equals(p.g0(37))) {
                        BuyTicketActivity.handleLoginCheck(BuyTicketActivity.this, content);
                    } else if (url.equals(p.g0(41))) {
                        PageElement submit = BuyTicketActivity.this.pageDom.find(ElementSelector.byId("hbSubmit"));
                        if (submit != null) {
                            submit.click();
                        }
                    } else if (url.equals(p.g0(42))) {
                        BuyTicketActivity.handleFormFilled(BuyTicketActivity.this, content);
                    } else if (url.equals(p.g0(47))) {
                        BuyTicketActivity.handleMessages(BuyTicketActivity.this, content);
                    } else if (url.equals(p.g0(49))) {
                        BuyTicketActivity.handleSubmitStatus(BuyTicketActivity.this, content);
                    } else if (url.equals(p.g0(50))) {
                        BuyTicketActivity.handlePrepayResponse(BuyTicketActivity.this, content);
                    }
                }
            }, 500L);
        }

        @Override
        public void onError(String rawUrl, String error, String errorUrl) {
            // Only failures of the query request count. They add a retry and then close the
            // activity anyway.
            if (StringUtils.normalize(rawUrl).startsWith(p.g0(31))) {
                ScreenWakeHelper.setWakeState(0);
                BuyTicketActivity.retryRefresh(BuyTicketActivity.this);
                BuyTicketActivity.this.finish();
                Toast.makeText(BuyTicketActivity.this, p.g0(32) + ":" + errorUrl, Toast.LENGTH_LONG).show();
            }
        }
    };

    public static void handlePrepayResponse(BuyTicketActivity context, String content) {
        try {
            JSONObject object = new JSONObject(content);
            // The has() checks come before each getJSONObject, so a missing key ends the test
            // instead of throwing. The success dialog needs a true status and
            // data.order.prepay_amount.
            if (object.getBoolean("status") && object.has("data") && object.getJSONObject("data").has("order") && object.getJSONObject("data").getJSONObject("order").has("prepay_amount")) {
                context.showBookingSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void resetWebView(BuyTicketActivity context) {
        // The order listeners are detached before the page moves on to payment. Without this,
        // later responses could drive the order steps again.
        context.webPage.eventListeners.remove(context.pageEventListener);
        context.webPage.loadListener = null;
        WebView webview = context.findViewById(R.id.web_view);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.setInitialScale(75);
        new WebViewWrapper(webview).callback = new WebViewCallback(context);
    }

    public static void clickQrSubmit(BuyTicketActivity context, String content) {
        try {
            JSONObject data = new JSONObject(content);
            if (data.getBoolean("status")) {
                PageElement submit = context.pageDom.find(ElementSelector.byId("qr_submit_id"));
                // Wait until the button turns enabled, re-reading it each time
                for (int retry = 0; retry < 10 && !"btn92s".equals(submit.getAttribute("class")); retry++) {
                    ThreadUtils.sleep(200L);
                    // The cache is cleared so that refresh reads the attribute again instead of
                    // returning the old class.
                    submit.cache = null;
                    submit.refresh();
                }
                submit.click();
            }
            // The 1 s sleep runs on every response to this URL, even when status is false.
            ThreadUtils.sleep(1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void handleLoginCheck(BuyTicketActivity context, String content) {
        try {
            JSONObject data = new JSONObject(content);
            JSONObject jsonObject = data.getJSONObject("data");
            String isLogin = jsonObject.getString("is_login");
            // Only an explicit "N" starts the login flow, 1 s later. Any other value leaves the
            // session as it is.
            if ("N".equals(isLogin)) {
                LoginSession session = new LoginChecker(context.webPage).session;
                LoginRunnable runnable = new LoginRunnable(session);
                ThreadUtils.runDelayed(runnable, 1000L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void handleFormFilled(BuyTicketActivity context, String content) {
        context.fillOrderForm();
    }

    public static void handleMessages(BuyTicketActivity context, String content) {
        try {
            JSONObject data = new JSONObject(content);
            if (!data.getBoolean("status")) {
                JSONArray messages = data.getJSONArray("messages");
                if (messages != null) {
                    messages.length();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void retryRefresh(BuyTicketActivity context) {
        TicketTask task = context.ticketTask;
        // The retry count is saved with the task, so it carries across launches. Starting from 0,
        // calls 1 to 3 reload the page and reschedule. Call 4 resets the count to 0, stamps
        // lastUpdate and closes the activity.
        if (++task.retryCount == 4) {
            task.lastUpdate = System.currentTimeMillis();
            context.ticketTask.retryCount = 0;
            TaskManager.getInstance().save(context.ticketTask);
            ScreenWakeHelper.setWakeState(0);
            context.finish();
        } else {
            TaskManager.getInstance().save(context.ticketTask);
            context.webPage.webView.loadUrl("https://kyfw.12306.cn" + p.g0(48));
            // The old Handler's pending refresh is removed first, as onStop cancels only through
            // the field. A new Handler then replaces the field, and refreshTask runs again after
            // refreshInterval.
            context.handler.removeCallbacks(context.refreshTask);
            context.handler = new Handler(Looper.getMainLooper());
            context.handler.postDelayed(context.refreshTask, context.refreshInterval);
        }
    }

    public static void handleSubmitStatus(BuyTicketActivity context, String content) {
        try {
            JSONObject object = new JSONObject(content);
            if (object.getBoolean("status")) {
                JSONObject data = object.getJSONObject("data");
                // Both the top-level status and data.submitStatus must be true before success is
                // shown.
                if (data.getBoolean("submitStatus")) {
                    context.showBookingSuccess();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void fillOrderForm() {
        InputElement fromDate = (InputElement) this.pageDom.find(ElementSelector.byId("fromDate"));
        fromDate.setValue(DateUtils.formatDate(this.ticketTask.trainDate));
        PageElement startTime = this.pageDom.find(ElementSelector.byId("dafaultTime"));
        // The option is chosen by its visible text, so the labels "23时" and "30分" must match the
        // page exactly.
        startTime.selectByText("23时");
        PageElement startMinute = this.pageDom.find(ElementSelector.byId("dafaultMinutes"));
        startMinute.selectByText("30分");
        List<PageElement> passengerBoxes = this.pageDom.findAll(ElementSelector.byClass("check-inline"));
        for (PageElement ele : passengerBoxes) {
            // A checkbox is clicked when its title equals a task passenger's name. The inner break
            // keeps each box to one click.
            String title = ele.getAttribute("title");
            if (StringUtils.hasText(title)) {
                for (Passenger passenger : this.ticketTask.passengers) {
                    if (passenger.name.equals(title)) {
                        ele.click();
                        break;
                    }
                }
            }
        }
        PageElement toPayBtn = this.pageDom.find(ElementSelector.byId("toPayBtn"));
        toPayBtn.click();
        // This blocks the calling thread for 1 s, giving the confirm button time to appear before
        // it is looked up.
        ThreadUtils.sleep(1000L);
        PageElement submit = this.pageDom.find(ElementSelector.byClass("btn btn-primary ok"));
        submit.click();
    }

    public final void showBookingSuccess() {
        // The task is removed before the dialog appears, so it is no longer kept for retries after
        // a success.
        TaskManager.getInstance().remove(this.ticketTask);
        StringUtils.saveFlag("ROB_SUCCESS_FLAG", this.ticketTask.trainDate + " " + this.ticketTask.fromStation.name + "至" + this.ticketTask.toStation.name + "抢票成功，请去支付！");
        runOnUiThread(new Runnable() {
            // This is bound as a click listener in run(). It disables the button on the main
            // thread and then switches the WebView to the payment view.
            public void onAlipayClick(View v) {
                Runnable runnable = () -> {
                    BuyTicketActivity.this.statusText.setText("正在打开支付宝支付页面");
                    BuyTicketActivity.this.findViewById(R.id.alipay_btn).setEnabled(false);
                };
                ThreadUtils.mainHandler.post(runnable);
                BuyTicketActivity.resetWebView(BuyTicketActivity.this);
            }

            public void onAppClick(View v) {
                Runnable runnable = () -> BuyTicketActivity.this.findViewById(R.id.app_12306_btn).setEnabled(false);
                ThreadUtils.mainHandler.post(runnable);
                Runnable finishRunnable = () -> BuyTicketActivity.this.finish();
                // The activity closes 1 s after the click, whether or not the launch intent was
                // found.
                ThreadUtils.mainHandler.postDelayed(finishRunnable, 1000L);
                Intent launchIntent = BuyTicketActivity.this.getPackageManager().getLaunchIntentForPackage("com.MobileTicket");
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BuyTicketActivity.this.startActivity(launchIntent);
                }
            }

            @Override
            public void run() {
                KeyguardManager keyguardManager = (KeyguardManager) BuyTicketActivity.this.getSystemService(Context.KEYGUARD_SERVICE);
                // On a locked screen only the screen-off panel is shown. The payment buttons get
                // listeners only when the device is unlocked.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    BuyTicketActivity.this.findViewById(R.id.buy_tickit_success_screen_off_rl).setVisibility(View.VISIBLE);
                } else {
                    BuyTicketActivity.this.findViewById(R.id.buy_tickit_success_rl).setVisibility(View.VISIBLE);
                    BuyTicketActivity.this.findViewById(R.id.alipay_btn).setOnClickListener(this::onAlipayClick);
                    BuyTicketActivity.this.findViewById(R.id.app_12306_btn).setOnClickListener(this::onAppClick);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed. The activity closes only through finish() in the retry, error or
        // payment paths.
        Toast.makeText(this, "正忙着递交抢票订单呢，别打扰我了！", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This lets the dialog come up over a locked, dark screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        // The "task" extra must be present. The status text below reads its stations and date
        // right away.
        this.ticketTask = (TicketTask) intent.getSerializableExtra("task");
        setContentView(R.layout.dialog_buy_ticket);
        this.statusText = findViewById(R.id.dialog_msg);
        this.statusText.setText("正在购买" + this.ticketTask.trainDate + "日" + this.ticketTask.fromStation.name + "至" + this.ticketTask.toStation.name + "的票");
        ScreenWakeHelper.setWakeState(1);
        WebView webview = findViewById(R.id.web_view);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.setInitialScale(75);
        this.webPage = new WebPage(webview);
        this.webPage.eventListeners.add(this.pageEventListener);
        this.webPage.loadListener = this.pageLoadListener;
        this.pageDom = new PageDom(this.webPage);
        // Listeners are attached before the first load, so the first page load and its responses
        // are handled.
        this.webPage.webView.loadUrl("https://kyfw.12306.cn" + p.g0(48));
        this.handler = new Handler(Looper.getMainLooper());
        // If nothing finishes the flow within refreshInterval, refreshTask counts a retry and
        // reloads.
        this.handler.postDelayed(this.refreshTask, this.refreshInterval);
        findViewById(R.id.buy_tickit_success_screen_off_rl).setOnClickListener(new BuyTicketClickListener(this));
        ScreenWakeHelper.setWakeState(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenWakeHelper.setWakeState(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.refreshTask != null) {
            // Pending refreshes are cancelled once the activity is no longer visible. The task is
            // then set to null, so this runs only once.
            this.handler.removeCallbacks(this.refreshTask);
            this.refreshTask = null;
        }
    }
}
