/*
 * Hosts the app's bundled HTML pages in a WebView and exposes a JS bridge to them under the name
 * androidJs. onCreate builds the WebView, hides the splash after a delay, asks for permissions,
 * and registers with the shared broadcast receiver. It then starts or restarts the socket service
 * and checks for an update. Player-to-player socket frames drive the invitation page and the start
 * of a match. onResume closes the screen when the socket service reports a nonzero status more
 * than 3 s after creation. onDestroy undoes the registration and stops the services. File-chooser
 * callbacks and update downloads are finished through onActivityResult and UpdateDialogListener.
 */
package cn.rennerex.rc.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.rennerex.rc.R;
import cn.rennerex.rc.ble.BluetoothService;
import cn.rennerex.rc.gun.PlayGunActivity;
import cn.rennerex.rc.http.HttpClient;
import cn.rennerex.rc.http.StatisticsReporter;
import cn.rennerex.rc.js.JSHook;
import cn.rennerex.rc.socket.SocketCommService;
import cn.rennerex.rc.socket.SocketDataReceivedListener;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.DeviceUtil;
import cn.rennerex.rc.util.DialogUtil;
import cn.rennerex.rc.util.FrameUtil;
import cn.rennerex.rc.util.JsonMap;
import cn.rennerex.rc.util.NumberUtil;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.SoftKeyboardHelper;
import cn.rennerex.rc.util.SoftKeyboardHelper.OnKeyboardVisibilityListener;
import cn.rennerex.rc.util.ToastUtil;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MainActivity_backup_webview extends AppCompatActivity implements SocketDataReceivedListener {
    /**
     * A child activity that returns this result code with a non-empty "url" extra makes the
     * WebView navigate to that URL.
     */
    public static final int RESULT_OPEN_URL = 201;
    private WebView webView;
    /**
     * Set at the end of onCreate. onResume uses it as a 3 s grace period before checking the
     * socket status.
     */
    private long lastResumeTime;
    long lastBackPressTime = System.currentTimeMillis();
    /**
     * If the current URL contains any of these names, Back navigates the WebView instead of
     * running the exit logic.
     */
    String[] htmlPages = {"playground.html", "article.html", "feedback_post.html", "footprint.html", "settings.html",
            "bonus.html", "bonus_withdraw.html", "ranking_list.html", "user_setting.html"};
    /**
     * Pending chooser callbacks: an array form from onShowFileChooser and a single-Uri form from
     * openFileChooser. Both are answered in onActivityResult under request code 101.
     */
    ValueCallback<Uri[]> filePathCallbacks;
    ValueCallback<Uri> filePathCallback;
    int fileChooserRequestCode = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Drops the window background so that only the layout is drawn behind the content.
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.main_activity);

        initWebView();

        hideSplashAfter(1500);

        requestStoragePermissions();

        // Lets onSocketDataReceived get frames from the shared receiver. The matching remove is in
        // onDestroy.
        AppContext.getBroadcastReceiver().addSocketListener(this);

        AppContext.setDeviceId(DeviceUtil.getDeviceId(MainActivity_backup_webview.this));

        // With no instance, or with status 0, a plain start is enough. Any other status gets a
        // stop, a 200 ms pause and a fresh start, which restarts the service.
        if (SocketCommService.getInstance() == null || SocketCommService.getStatus() == 0) {
            startService(new Intent(this, SocketCommService.class));
        } else {
            stopService(new Intent(this, SocketCommService.class));
            CommonUtil.sleepQuietly(200);
            startService(new Intent(this, SocketCommService.class));
        }

        // Passing the inverse of keyboard visibility means that hiding the keyboard re-runs the
        // immersive flag setup in onWindowFocusChanged.
        SoftKeyboardHelper.observe(this, new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisable) {
                //当软键盘显示或隐藏时，修正状态栏的显示，否则会出现显示不正确的问题
                onWindowFocusChanged(!isVisable);
            }
        });

        checkForUpdate();

        // Online and offline reports are sent only when a username is stored.
        if (StringUtils.isNotEmpty(SettingsUtil.getValue("username"))) {
            reportVersion();
        }

        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: resumed 5000 ms after creation with status 2, a toast names the status and a
        // background thread finishes the activity 1 s later. A resume inside the first 3000 ms
        // skips the check.
        if (System.currentTimeMillis() - lastResumeTime > 3000) { //创建3秒以后，若socket服务异常则退出应用
            int reason = SocketCommService.getStatus();
            if (reason != 0) {
                ToastUtil.showToast(MainActivity_backup_webview.this, "socket service has problem: " + reason);
                new Thread() {
                    @Override
                    public void run() {
                        CommonUtil.sleepQuietly(1000);
                        finish();
                    }
                }.start();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.getBroadcastReceiver().removeSocketListener(this);
        // Releases the RTC engine together with the two services, since this screen owns them for
        // its lifetime.
        RtcEngine.destroy();
        stopService(new Intent(this, SocketCommService.class));
        stopService(new Intent(this, BluetoothService.class));

        if (StringUtils.isNotEmpty(SettingsUtil.getValue("username"))) {
            reportOffline();
            // Blocks for 500 ms so the offline report thread has time to send before teardown goes
            // on.
            CommonUtil.sleepQuietly(500);
        }

        DialogUtil.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive-sticky flags need API 19 or later and are applied only when focus is gained.
        if (hasFocus && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOption);
        }
    }

    //若webView在指定的网页上就后退，否则连按两次返回键退出应用
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            for (String htmlPage : htmlPages) {
                if (StringUtils.contains(webView.getUrl(), htmlPage)) {
                    webView.goBack();
                    return true;
                }
            }

            // Whole seconds, truncated. A gap of 2999 ms gives 2, so default back handling runs. A
            // gap of 3000 ms gives 3, which shows the prompt and restarts the timer.
            long backPressDuration = (System.currentTimeMillis() - lastBackPressTime) / 1000;
            if (backPressDuration > 2) {
                ToastUtil.showToast(this, "再按一次退出");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Sleeps on a worker thread and then hides the splash on the UI thread, because views may only
     * be changed there.
     */
    private void hideSplashAfter(final long delayMillis) {
        new Thread() {
            @Override
            public void run() {
                CommonUtil.sleepQuietly(delayMillis);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.splash_gif).setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onSocketEvent(int event) {
    }

    @Override
    public void onSocketDataReceived(int msgType, byte[] packet) {  //此处收到的服务端的广播信息的接收
        // For a call, the first 4 payload bytes form the invitation id, and the caller's client id
        // is URL-encoded into the invite page query.
        if (msgType == Constants.MSG_TYPE_PLAYER_2_PLAYER) {
            int cmd = FrameUtil.parseSubType(packet);
            if (cmd == Constants.SUB_TYPE_PK_CALL) { //确认切磋请求
                int invitationId = NumberUtil.toIntValue(FrameUtil.extractPayloadData(packet, true), 0, 4);
                String userName = FrameUtil.parseClientId(packet);
                webView.loadUrl("file:///android_asset/rcworld/pk_invite.html?action=confirm&callerId=" + Uri.encode(userName) + "&inviteId=" + invitationId);
            } else if (cmd == Constants.SUB_TYPE_PK_CONFIRM) { //切磋请求通过
                ToastUtil.showToast(this, "The other player has confirmed");
                // The opponent name is stored before PlayGunActivity starts so the new screen can
                // read it from AppContext. The 1 s sleep lets the toast show first.
                AppContext.setOpponentName(FrameUtil.parseClientId(packet)); //设置当前正在切磋的用户名
                CommonUtil.sleepQuietly(1000);
                startActivity(new Intent(this, PlayGunActivity.class));
            }
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void requestStoragePermissions() { //向系统申请访问权限
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        // Only missing permissions are requested. Request code 1 is the one matched in
        // onRequestPermissionsResult.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    // Each denied permission gets its own toast that names it.
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        ToastUtil.showToast(this, permissions[i] + "权限被拒绝了");
                    }
                }
            }
        }
    }

    private void initWebView() {
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Always returns true, so the WebView never loads a URL by itself. Asset pages are
        // reloaded through loadUrl, and anything else is sent to an ACTION_VIEW intent.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages open here, beside androidJs; others go to the browser.
                if (url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() { //处理JS对话框
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity_backup_webview.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity_backup_webview.this);
                builder.setTitle("确认");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }

            // Single-Uri variant: it keeps the callback and opens an openable image picker whose
            // result comes back in onActivityResult.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                filePathCallback = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Image Chooser"), fileChooserRequestCode);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                filePathCallbacks = valueCallback;
                // Picks from external images. Returning true tells the WebView that the stored
                // callback will be answered later.
                Intent i = new Intent(Intent.ACTION_PICK);
                Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                i.setDataAndType(imagesUri, "image/*");
                startActivityForResult(Intent.createChooser(i, "Image Chooser"), fileChooserRequestCode);
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true); //开启dom存储功能
        // 1024 × 1024 × 8 = 8,388,608 bytes of app cache, stored in the app's cache directory.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);//设置缓存路径
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { //在Android4.2后的版本必须要添加参数才能实现自动播放
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Registered before the first page loads so the index page's scripts can reach the bridge
        // as androidJs.
        webView.addJavascriptInterface(new JSHook(this), "androidJs");
        webView.loadUrl("file:///android_asset/rcworld2/index.html");
    }

    private void reportVersion() {
        // Read on the calling thread and sent as "code_name". For example, 12 and "1.2" become
        // "12_1.2".
        final int versionCode = DeviceUtil.getVersionCode(this);
        final String versionName = DeviceUtil.getVersionName(this);
        new Thread() {
            @Override
            public void run() {
                JsonMap jsonMap = new JsonMap();
                jsonMap.put("version", versionCode + "_" + versionName);
                jsonMap.put("network_type", DeviceUtil.getNetworkType(MainActivity_backup_webview.this));
                StatisticsReporter.reportOnline(jsonMap);
            }
        }.start();
    }

    private void reportOffline() {
        new Thread() {
            @Override
            public void run() {
                StatisticsReporter.reportOffline();
            }
        }.start();
    }

    private void checkForUpdate() {
        new Thread() {
            @Override
            public void run() {
                // Posts the build version code. When the response code is 0 and
                // data.buildHaveNewVersion is true, a confirm dialog built on the UI thread offers
                // the download URL.
                String data = "_api_key=YOUR_PGYER_API_KEY&appKey=YOUR_PGYER_APP_KEY&buildVersion=" + DeviceUtil.getVersionCode(MainActivity_backup_webview.this);

                String result = HttpClient.post("https://www.pgyer.com/apiv2/app/check", data);
                final JsonMap response = JsonMap.parse(result);
                if (response.getInt("code") == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { //无论使用怎样的方式，都需要在UI线程里调用。runOnUiThread
                            JsonMap data = response.getJsonMap("data");
                            if (data.getBoolean("buildHaveNewVersion")) {
                                DialogUtil.showConfirm(MainActivity_backup_webview.this, "有新的版本，是否更新？", new UpdateDialogListener(data.getString("downloadURL")), null);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each pending callback is answered, with null when the result was cancelled or carried no
        // data, so the page's file chooser does not stay waiting.
        if (requestCode == fileChooserRequestCode) {
            if (filePathCallback != null) {
                Uri resultUri = (data == null || resultCode != RESULT_OK ? null : data.getData());
                if (resultUri != null) {
                    filePathCallback.onReceiveValue(resultUri);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }
            if (filePathCallbacks != null) {
                Uri resultUri = (data == null || resultCode != RESULT_OK ? null : data.getData());
                if (resultUri != null) {
                    filePathCallbacks.onReceiveValue(new Uri[]{resultUri});
                } else {
                    filePathCallbacks.onReceiveValue(null);
                }
            }
            filePathCallbacks = null;
        }

        // Checked apart from the request code. Backslashes and single quotes are escaped before
        // the URL is placed into the JS string.
        if (resultCode == RESULT_OPEN_URL) {
            if (data != null && data.getExtras() != null && StringUtils.isNotEmpty(data.getExtras().getString("url"))) {
                System.out.println(data.getExtras().getString("url"));
                // 转义后再拼入JS字符串，防止脚本注入
                String url = data.getExtras().getString("url").replace("\\", "\\\\").replace("'", "\\'");
                webView.loadUrl("javascript:location.href='" + url + "'");
            }
        }
    }

    /**
     * Keeps the download URL. On confirm it dismisses the prompt, builds a non-cancellable
     * indeterminate horizontal progress dialog, and passes that dialog and the URL to
     * ApkDownloadTask.
     */
    class UpdateDialogListener implements DialogInterface.OnClickListener {
        private String apkUrl;

        UpdateDialogListener(String apkUrl) {
            this.apkUrl = apkUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // 构建软件下载对话框
            ProgressDialog progressDialog = new ProgressDialog(MainActivity_backup_webview.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("下载");
            progressDialog.setMessage("正在下载");
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置风格为水平进度条
            progressDialog.setCancelable(false);
            // 下载文件
            ApkDownloadTask apkDownloadTask = new ApkDownloadTask(MainActivity_backup_webview.this, progressDialog);
            apkDownloadTask.execute(apkUrl);
        }
    }
}
