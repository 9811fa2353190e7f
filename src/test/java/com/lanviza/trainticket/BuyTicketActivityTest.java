/*
 * Robolectric tests for the booking screen, driven through the WebPage it exposes. Each test
 * starts from a saved two-train task. The shadow renderer holds the page as a jsoup document,
 * which the screen's page actions read and change, and it lists the ids of clicked elements. Page
 * requests are simulated by calling onResponse or onError directly. Because the screen works on
 * the ThreadUtils worker, tests either wait for an expected effect with await or, to show that
 * something did not happen, first let the worker reach a known point with drain.
 */
package com.lanviza.trainticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.b.k.p;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import renderer.ShadowRenderer;
import ticket.rob.core.ScreenWakeHelper;
import ticket.rob.core.login.LoginRunnable;
import ticket.rob.core.model.passenger.Passenger;
import ticket.rob.core.task.Station;
import ticket.rob.core.task.TaskManager;
import ticket.rob.core.task.TicketTask;
import ticket.rob.core.thread.ThreadUtils;
import ticket.rob.core.train.SeatOption;
import ticket.rob.core.train.TicketItem;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketActivityTest {
    /**
     * The address the screen is expected to load, both on start and after each retry.
     */
    private static final String SITE = "https://kyfw.12306.cn" + p.g0(48);
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<BuyTicketActivity> controller;
    private BuyTicketActivity activity;
    private WebView webView;
    private ShadowRenderer renderer;

    /** Two trains, each with two wanted seat types in its own order, and two passengers. */
    @Before
    public void start() {
        // Seat priorities differ per train: G101 wants second class first and G105 first class
        // first. The two passengers are 张三 and 李四.
        TicketTask task = new TicketTask("t1", new Station("BJP", "北京"), new Station("SHH", "上海"), "2027-01-05",
                Arrays.asList(new SeatOption("A1", "G101", Arrays.asList(new TicketItem("ZE", "二等座", "O"), new TicketItem("ZY", "一等座", "M"))),
                        new SeatOption("B2", "G105", Arrays.asList(new TicketItem("ZY", "一等座", "M"), new TicketItem("ZE", "二等座", "O")))),
                Arrays.asList(new Passenger("张三"), new Passenger("李四")));
        // Saving first gives the retry and success tests a stored task whose retryCount and
        // removal they can check.
        TaskManager.getInstance().save(task);
        // setup() takes the activity through create, start and resume, with the task as its "task"
        // extra.
        controller = Robolectric.buildActivity(BuyTicketActivity.class, new Intent(app, BuyTicketActivity.class).putExtra("task", task)).setup();
        activity = controller.get();
        webView = activity.webPage.webView;
        // The WebView's shadow is the renderer that the tests feed pages through.
        renderer = Shadow.extract(webView);
    }

    @After
    public void releaseWakeLock() {
        // The lock lives in a static field, so each test releases it rather than leaving it held.
        ScreenWakeHelper.setWakeState(0);
    }

    private void page(String html) {
        // Replaces the whole page the renderer works on; lookups after this see only the given
        // HTML.
        renderer.page = Jsoup.parse(html);
    }

    private void respond(int url, String content) {
        // The appended query means the screen has to recognize the request address with a query
        // attached.
        activity.webPage.onResponse(p.g0(url) + "?t=1", content);
    }

    /** Runs the main thread until done holds, while the screen's background work goes on. */
    private void await(BooleanSupplier done) {
        // Fails after 10 s instead of hanging when the expected effect never comes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs queued main-thread tasks, such as the WebView calls PageDom posts, so a worker
            // job blocked in PageDom.run gets its answer.
            shadowOf(Looper.getMainLooper()).idle();
            // Pauses 5 ms between checks, giving the worker time to post its next step.
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** Waits until the screen's background work due within millis has run, for what must not happen. */
    private void drain(long millis) {
        AtomicBoolean done = new AtomicBoolean();
        // ThreadUtils has a single worker, so this job runs only after every job due earlier; any
        // step the screen scheduled within millis has had its chance to act.
        ThreadUtils.runDelayed(() -> done.set(true), millis);
        await(done::get);
        // One more idle runs whatever the last worker jobs posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String selected(String selectId) {
        // Reads the chosen option, which the renderer marks with a selected attribute.
        return renderer.page.select("#" + selectId + " option[selected]").text();
    }

    @Test
    public void opensTheDialogForTheTask() {
        assertEquals("正在购买2027-01-05日北京至上海的票", activity.statusText.getText().toString());
        // On start the screen loads SITE, holds a screen wake lock and keeps the window on.
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void searchesOnlyWhenTheQueryPageLoads() {
        page("<input id=fromStation><input id=fromStationText><input id=toStation><input id=toStationText><input id=train_date><a id=query_ticket></a>");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // This finished load is not the query page, so no search should follow.
        client.onPageFinished(webView, p.g0(34));
        // Any search this load had scheduled within 100 ms would have clicked by now.
        drain(100);
        assertTrue(renderer.clicks.isEmpty());
        // A load of the other address, with a query after it, starts the search: route and date
        // are filled in and query_ticket is clicked.
        client.onPageFinished(webView, p.g0(33) + "?linktypeid=dc");
        await(() -> renderer.clicks.contains("query_ticket"));
        // Codes and names go into paired fields in page order: from code, from name, to code, to
        // name, then the date.
        assertEquals("BJP 北京 SHH 上海 2027-01-05", String.join(" ", renderer.page.select("input").eachAttr("value")));
    }

    @Test
    public void booksTheFirstOpenSeatAndTriesNothingLater() {
        // G101's first class has seats but no booking button of its own; G105's first class is open.
        page("<table><tr><td id=ZE_A1>--</td><td id=ZY_A1>有</td><td id=ZY_B2>有</td><td id=ZE_B2>12</td></table>"
                + "<a id=other class=btn72 onclick=\"checkG1234('x','y','C3','z')\"></a>"
                + "<a id=bookB2 class=btn72 onclick=\"checkG1234('x','y','B2','z')\"></a>");
        // Answering this request starts the seat scan; an empty JSON object is enough to trigger
        // it.
        respond(31, "{}");
        // buyState reads 1 after a booking-button click and 2, in the next test, after a
        // waiting-list click.
        await(() -> activity.buyState == 1);
        // drain(0) lets any job that is already due run, so a second click would show up in
        // clicks.
        drain(0);
        // G101 is passed over: its second class shows "--", and its first class has seats but no
        // button whose checkG1234 call names A1, while the other button names C3, which is not a
        // wanted train.
        assertEquals(Arrays.asList("bookB2"), renderer.clicks);
        assertEquals("正在购买2027-01-05日北京至上海的一等座票", activity.statusText.getText().toString());
    }

    @Test
    public void joinsTheWaitingListForAWaitingListCell() {
        // A seat cell with this text is clicked itself instead of a booking button.
        page("<table><tr><td id=ZE_A1>" + p.g0(40) + "</td></table><a id=bookA1 class=btn72 onclick=\"checkG1234('x','y','A1','z')\"></a>");
        respond(31, "{}");
        await(() -> activity.buyState == 2);
        assertEquals(Arrays.asList("ZE_A1"), renderer.clicks);
        assertEquals("正在后补2027-01-05日北京至上海的二等座票", activity.statusText.getText().toString());
    }

    @Test
    public void fillsAndSubmitsTheOrderOnlyAfterABookingClick() {
        page("<div id=ticket_tit_id>2027-01-05（周二）G105次 北京南站—上海虹桥站</div>"
                + "<input id=normalPassenger_0><input id=normalPassenger_1><input id=normalPassenger_2>"
                + "<select id=seatType_1><option value=O>二等座</option><option value=M>一等座</option></select>"
                + "<select id=seatType_2><option value=O>二等座</option></select><a id=submitOrder_id></a>");
        // The site lists 王五, 李四, 张三, so the task's passengers sit at checkbox indexes 2 and 1.
        String passengers = "{\"data\":{\"normal_passengers\":[{\"passenger_name\":\"王五\"},{\"passenger_name\":\"李四\"},{\"passenger_name\":\"张三\"}]}}";
        respond(35, passengers);
        // With buyState still 0 (no booking click yet), the passenger response must be ignored.
        drain(600);
        assertTrue(renderer.clicks.isEmpty());

        // Simulates the booking click from the previous test.
        activity.buyState = 1;
        respond(35, passengers);
        await(() -> renderer.clicks.contains("submitOrder_id"));
        // Passengers are checked in the site's order rather than the task's, and then the order is
        // submitted.
        assertEquals(Arrays.asList("normalPassenger_1", "normalPassenger_2", "submitOrder_id"), renderer.clicks);
        // The title names G105, which wants first class first; seatType_2 offers only second
        // class, so the next wanted type is chosen there.
        assertEquals("一等座", selected("seatType_1"));
        assertEquals("二等座", selected("seatType_2"));

        renderer.clicks.clear();
        // An unreadable passenger list skips the checkboxes but still submits.
        respond(35, "not json");
        await(() -> renderer.clicks.contains("submitOrder_id"));
        assertEquals(Arrays.asList("submitOrder_id"), renderer.clicks);
    }

    @Test
    public void confirmsTheOrderOnceTheButtonIsEnabled() {
        page("<a id=qr_submit_id class=btn92></a>");
        // A true status here makes the screen look for the confirm button.
        respond(36, "{\"status\":true}");
        long reread = System.currentTimeMillis() + 900;
        // For about 900 ms the button has class btn92, and it must not be clicked.
        await(() -> System.currentTimeMillis() > reread);
        assertTrue(renderer.clicks.isEmpty());
        // Only after the class changes to btn92s does the screen, which keeps rereading the page,
        // click the button.
        renderer.page.getElementById("qr_submit_id").attr("class", "btn92s");
        await(() -> renderer.clicks.contains("qr_submit_id"));
    }

    @Test
    public void signsInOnlyWhenSignedOut() {
        respond(37, "{\"data\":{\"is_login\":\"Y\"}}");
        // While signed in, the screen stays on SITE for at least 1.6 s.
        drain(1600);
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        respond(37, "{\"data\":{\"is_login\":\"N\"}}");
        await(() -> LoginRunnable.LOGIN_URL.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void fillsTheWaitingListOrder() {
        // An unpadded date checks that fromDate receives the padded DateUtils form.
        activity.ticketTask.trainDate = "2027-1-5";
        page("<a id=hbSubmit></a><input id=fromDate>"
                + "<select id=dafaultTime><option>22时</option><option>23时</option></select>"
                + "<select id=dafaultMinutes><option>00分</option><option>30分</option></select>"
                + "<label id=p1 class=check-inline title=张三></label><label id=p2 class=check-inline title=王五></label>"
                + "<label id=p3 class=check-inline title=李四></label><a id=toPayBtn></a>"
                + "<a id=cancel class='btn btn-primary'></a><a id=ok class='btn btn-primary ok'></a>");
        // These two responses lead the screen through the waiting-list form.
        respond(41, "{}");
        respond(42, "{}");
        await(() -> renderer.clicks.contains("ok"));
        // Only labels whose title is a task passenger are clicked, in page order; the cancel link
        // shares btn and btn-primary, so only the link that also has class ok is clicked.
        assertEquals(Arrays.asList("hbSubmit", "p1", "p3", "toPayBtn", "ok"), renderer.clicks);
        assertEquals("2027-01-05", renderer.page.getElementById("fromDate").val());
        // The last time and minute options are chosen.
        assertEquals("23时", selected("dafaultTime"));
        assertEquals("30分", selected("dafaultMinutes"));
    }

    @Test
    public void reportsSuccessAndPaysWithAlipay() {
        View panel = activity.findViewById(R.id.buy_tickit_success_rl);
        // A true status with submitStatus false does not count as success.
        respond(49, "{\"status\":true,\"data\":{\"submitStatus\":false}}");
        drain(600);
        assertEquals(View.GONE, panel.getVisibility());
        respond(49, "{\"status\":true,\"data\":{\"submitStatus\":true}}");
        await(() -> panel.getVisibility() == View.VISIBLE);
        // On success the task is removed from storage and a message is saved under
        // ROB_SUCCESS_FLAG.
        assertTrue(TaskManager.getInstance().tasks.isEmpty());
        assertEquals("2027-01-05 北京至上海抢票成功，请去支付！", app.getSharedPreferences("flags", Context.MODE_PRIVATE).getString("ROB_SUCCESS_FLAG", null));

        View alipay = activity.findViewById(R.id.alipay_btn);
        alipay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在打开支付宝支付页面", activity.statusText.getText().toString());
        assertFalse(alipay.isEnabled());
        // Paying disables the button and drops every page listener, so later responses no longer
        // drive the screen.
        assertTrue(activity.webPage.eventListeners.isEmpty());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The WebView's client now loads web addresses in place and hands the alipays scheme to an
        // outside activity, as WebViewCallback does.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/cashier"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?id=1"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("alipays://platformapi/startapp?id=1", opened.getDataString());
    }

    @Test
    public void paysInTheRailwayAppAndClosesASecondLater() {
        PackageInfo ticketApp = new PackageInfo();
        ticketApp.packageName = "com.MobileTicket";
        shadowOf(app.getPackageManager()).installPackage(ticketApp);
        ComponentName main = new ComponentName("com.MobileTicket", "com.MobileTicket.Main");
        // Registering a launcher activity for the package lets the package manager find a launch
        // intent for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // A prepaid amount in the order makes the railway-app pay button appear.
        respond(50, "{\"status\":true,\"data\":{\"order\":{\"prepay_amount\":55300}}}");
        View appButton = activity.findViewById(R.id.app_12306_btn);
        await(() -> appButton.isShown());
        appButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(appButton.isEnabled());
        assertEquals("com.MobileTicket", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // The screen closes only one second after launching the app.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheScreenOffPanelOnALockedScreenAndClosesOnATap() {
        // Restricted input mode makes the keyguard report a locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        View panel = activity.findViewById(R.id.buy_tickit_success_screen_off_rl);
        // An order without prepay_amount shows no panel.
        respond(50, "{\"status\":true,\"data\":{\"order\":{}}}");
        drain(600);
        assertEquals(View.GONE, panel.getVisibility());
        respond(50, "{\"status\":true,\"data\":{\"order\":{\"prepay_amount\":55300}}}");
        await(() -> panel.getVisibility() == View.VISIBLE);
        // On a locked screen only the screen-off panel is shown, not the normal success panel.
        assertEquals(View.GONE, activity.findViewById(R.id.buy_tickit_success_rl).getVisibility());
        panel.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retriesEveryMinuteAndClosesOnTheFourth() {
        for (int retry = 1; retry <= 3; retry++) {
            // Leaving SITE first means the check below shows that each retry reloads SITE.
            webView.loadUrl("about:blank");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Every minute adds one retry to the stored task.
            assertEquals(retry, TaskManager.getInstance().tasks.get(0).retryCount);
            assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        }
        assertFalse(activity.isFinishing());
        // The fourth minute resets retryCount, stamps lastUpdate, releases the wake lock and
        // closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TicketTask saved = TaskManager.getInstance().tasks.get(0);
        assertEquals(0, saved.retryCount);
        assertTrue(saved.lastUpdate > 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedQueryCountsARetryAndCloses() {
        // A failure of this request leaves the screen open; only the failure below counts a retry,
        // closes the screen and shows a toast ending in ":" and the page address.
        activity.webPage.onError(p.g0(35), "error", SITE);
        assertFalse(activity.isFinishing());
        activity.webPage.onError(p.g0(31) + "?t=1", "error", SITE);
        assertEquals(1, TaskManager.getInstance().tasks.get(0).retryCount);
        assertTrue(activity.isFinishing());
        assertEquals(p.g0(32) + ":" + SITE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staysOpenWhileBusy() {
        // Back is refused while the screen is working on an order.
        activity.onBackPressed();
        assertEquals("正忙着递交抢票订单呢，别打扰我了！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        controller.pause().stop();
        // Once stopped, the screen counts no retry a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, TaskManager.getInstance().tasks.get(0).retryCount);
        controller.destroy();
        // Destroying the screen releases the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
