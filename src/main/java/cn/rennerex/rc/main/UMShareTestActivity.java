/*
 * Test screen that asks for a set of runtime permissions on Android 6.0 and later. From a button
 * click, it opens the share library's panel for a web link with a title, a description and a
 * thumbnail, and reports the result with toasts. The activity is its own share callback, so the
 * outcome of each share arrives in its listener methods below.
 */
package cn.rennerex.rc.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.rennerex.rc.R;
import cn.rennerex.rc.util.ToastUtil;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class UMShareTestActivity extends AppCompatActivity implements UMShareListener {

    private ProgressDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_umshare);

        dialog = new ProgressDialog(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,Manifest.permission.READ_LOGS,Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS};
            // The empty result callback never reads request code 123 or the grants, so the share
            // button works whatever the user grants.
            ActivityCompat.requestPermissions(this, mPermissionList, 123);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Takes the clicked View as a click handler does and ignores it. It builds the web item,
     * attaches the thumbnail image by URL and shows a panel limited to four share targets.
     */
    public void onBtnClick(View view) {

        UMWeb web = new UMWeb("http://203.0.113.10/xservice/app/pk_invite_index.html");
        web.setTitle("xxx邀你枪王PK，看看谁才是枪王之王!");//标题
        web.setDescription("RC世界是人与现实世界交互的高效纽带，你可以遥控你的代理机器人参与现实世界的各种场景，带给你最真实的身临其境的体验！");//描述

        UMImage img = new UMImage(this, "http://203.0.113.10/xservice/app/img/screenshot/a3.jpg");
        web.setThumb(img);  //缩略图

        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,SHARE_MEDIA.QQ)
                .setCallback(this)
                .open();
    }


    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    /**
     * Only success and error show a toast; start and cancel do nothing. The error toast shows the
     * throwable's message, which may be null.
     */
    @Override
    public void onResult(SHARE_MEDIA share_media) {
        ToastUtil.showToast(this, "success");
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        ToastUtil.showToast(this, throwable.getMessage());
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {

    }
}
