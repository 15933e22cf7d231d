/*
 * Drives MainActivity_backup_webview under Robolectric with a LinkServer for the socket link and
 * an AppServer for HTTP, started per test after NoOutsideNetwork is installed. Each test calls
 * open, which sets the screen up and then runs the SocketCommService it asks for, because
 * Robolectric only records that request. Frames from the link are checked through the page the
 * WebView loads, and frames to the link through link.readFrame. HTTP traffic is checked through
 * app.requests. stopServers destroys the screen only if the test has not already done so, then
 * stops the service and both servers.
 */
package cn.rennerex.rc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.rennerex.rc.AppServer;
import cn.rennerex.rc.Await;
import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.NoOutsideNetwork;
import cn.rennerex.rc.R;
import cn.rennerex.rc.gun.PlayGunActivity;
import cn.rennerex.rc.js.JSHook;
import cn.rennerex.rc.socket.SocketCommService;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivity_backup_webviewTest {

    private LinkServer link;
    private AppServer app;
    private ActivityController<MainActivity_backup_webview> controller;
    private MainActivity_backup_webview screen;
    private ServiceController<SocketCommService> service;

    @Before
    public void startServers() throws IOException {
        NoOutsideNetwork.install();
        link = new LinkServer();
        app = new AppServer();
        // The screen posts to these paths when it comes online and when it goes offline, as the
        // first test awaits.
        app.replies.put("/stat/online", "{}");
        app.replies.put("/stat/offline", "{}");
    }

    @After
    public void stopServers() throws IOException {
        // The first test destroys the screen itself, so teardown skips a second destroy.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        link.close();
        app.close();
    }

    /**
     * Opens the screen and starts the service it asks for, as the host does.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity_backup_webview.class).setup();
        screen = controller.get();
        // The screen only asks for the service; Robolectric records the intent without creating
        // the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SocketCommService.class.getName(), started.getComponent().getClassName());
        // The service is built from the recorded intent, so it gets the same extras the screen
        // sent.
        service = Robolectric.buildService(SocketCommService.class, started).create().startCommand(0, 1);
    }

    private static String asset(String path) throws IOException {
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the last URL the shadow WebView was asked to load, including javascript: URLs.
     */
    private String url() {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void homeScreenJoinsTheLinkAndAnswersPkInvitations() throws Exception {
        open();
        assertEquals("file:///android_asset/rcworld2/index.html", url());
        // The service's connection is accepted here, and only after that does the online post
        // arrive.
        link.accept();
        Await.until(() -> app.count("POST /stat/online") == 1);
        assertTrue(app.requests.get(0).contains("username=player1&mobile=13800000001&data="));

        link.send(LinkServer.frameToPlayer("0b0b00010203"));
        // The payload's last four bytes, 00010203, become inviteId 66051, that is 1·65536 + 2·256
        // + 3.
        Await.until(() -> "file:///android_asset/rcworld/pk_invite.html?action=confirm&callerId=fe0000000002&inviteId=66051".equals(url()));
        // The shadow WebView runs no script, so the test checks that the page makes this call and
        // then makes the same call itself with the page's query values.
        assertTrue(asset("rcworld/pk_invite.html").contains("androidJs.confirmPKInvitation(query.get('callerId'), Number(query.get('inviteId')))"));
        // The room id set here appears in the reply frame, after the caller id and before the
        // invite bytes.
        AppContext.setRoomId("fc0300000001");
        Uri page = Uri.parse(url());
        JSHook androidJs = (JSHook) shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("androidJs");
        androidJs.confirmPKInvitation(page.getQueryParameter("callerId"), Integer.parseInt(page.getQueryParameter("inviteId")));
        // The reply's third byte, 1b, counts the whole frame: 27 bytes.
        assertEquals("f1c11bfe0000000001fe00000000020b0cfc030000000100010203", link.readFrame());

        // An answer that names room fc0100000001 and carries the same invite bytes opens
        // PlayGunActivity and records the caller as opponent.
        link.send(LinkServer.frameToPlayer("0b0cfc010000000100010203"));
        Await.until(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next != null && PlayGunActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Field opponentName = AppContext.class.getDeclaredField("opponentName");
        opponentName.setAccessible(true);
        assertEquals("fe0000000002", opponentName.get(null));

        // A returned URL is loaded through location.href inside a javascript: URL, so its
        // apostrophe is escaped as \' to keep the string literal closed.
        screen.onActivityResult(0, MainActivity_backup_webview.RESULT_OPEN_URL, new Intent().putExtra("url", "file:///android_asset/rcworld2/race_result.html?result=it's"));
        assertEquals("javascript:location.href='file:///android_asset/rcworld2/race_result.html?result=it\\'s'", url());
        // A null result intent is passed as well; the test only needs this call not to throw.
        screen.onActivityResult(0, MainActivity_backup_webview.RESULT_OPEN_URL, null);

        WebView webView = screen.findViewById(R.id.webview);
        // Asset pages load inside the WebView, while the https link below is not loaded there and
        // goes out as an activity with that URL as its data.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/rcworld2/ranking_list.html");
        assertEquals("file:///android_asset/rcworld2/ranking_list.html", url());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/");
        assertEquals("file:///android_asset/rcworld2/ranking_list.html", url());
        assertEquals(Uri.parse("https://example.com/"), shadowOf(screen).getNextStartedActivity().getData());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> fileCallback = picked::set;
        // Opening the chooser starts an ACTION_CHOOSER activity for result; the result with
        // request code 101 and an image URI reaches the callback as a one-element array.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, fileCallback, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        screen.onActivityResult(101, android.app.Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get()[0]);

        // After half a second with the link up, no dialog may have been shown.
        CommonUtil.sleepQuietly(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Destroying the screen posts the offline stat; an invite sent afterwards must leave the
        // page unchanged, which is checked after 1.5 s.
        controller.pause().stop().destroy();
        Await.until(() -> app.count("POST /stat/offline") == 1);
        link.send(LinkServer.frameToPlayer("0b0b00000009"));
        Await.idleFor(1500);
        assertFalse(url().endsWith("inviteId=9"));
    }

    @Test
    public void backGoesBackOnListedPagesAndElseAsksForASecondPress() {
        open();
        WebView webView = screen.findViewById(R.id.webview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        webView.loadUrl("file:///android_asset/rcworld2/ranking_list.html");
        shadowOf(webView).setCanGoBack(true);
        // On ranking_list.html with history behind it, back calls goBack and consumes the key.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        webView.loadUrl("file:///android_asset/rcworld2/index.html");
        // Zero makes the previous press look long ago, so this press shows the toast instead of
        // exiting.
        screen.lastBackPressTime = 0;
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        ShadowLooper.idleMainLooper();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // A second press right after the toast returns false, leaving the key to the system, and
        // does not call goBack again.
        assertFalse(screen.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void aFailedLinkClosesTheScreenWhenItComesBack() throws Exception {
        // Nothing listens on port 1, so the service settles in status 3.
        SettingsUtil.saveIntValue("socket_port", 1);
        open();
        Await.until(() -> SocketCommService.getStatus() == 3);
        Field lastResumeTime = MainActivity_backup_webview.class.getDeclaredField("lastResumeTime");
        lastResumeTime.setAccessible(true);
        // The last resume is backdated by 4 s, so to the screen the resume below comes well after
        // the previous one; the screen then reports status 3 and finishes.
        lastResumeTime.setLong(screen, System.currentTimeMillis() - 4000);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("socket service has problem: 3", ShadowToast.getTextOfLatestToast());
        Await.until(() -> screen.isFinishing());
    }

    @Test
    public void aConfirmedUpdateIsDownloadedAndOfferedForInstall() throws IOException {
        // The update URL points at this AppServer path, which answers with a three-byte body.
        app.replies.put("/app.apk", "apk");
        open();
        AlertDialog dialog = new AlertDialog.Builder(screen).create();
        // Clicking the positive button starts the download, and the test waits for an activity
        // started with the APK MIME type.
        screen.new UpdateDialogListener(SettingsUtil.getValue("http_server") + "/app.apk").onClick(dialog, AlertDialog.BUTTON_POSITIVE);
        Await.until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
    }
}
