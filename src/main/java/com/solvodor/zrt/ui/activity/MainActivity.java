/*
 * Runs the app's main screen: a navigation drawer whose entries either switch among three
 * fragments kept in one container or open the settings and help screens. On creation it reloads
 * the bell list from BellDataManager, registers both push clients and maps every bell uid to them,
 * builds the views, opens the add-bell guide when no bells exist, and starts BellService. While
 * alive it listens on EventBus for Placeholder events to redo the push mapping. It turns results
 * from child activities into bindBell calls that save a device and post a BellHolder event. On
 * destroy it releases every bell and shuts IotcManager down on a ConnectionHelper task.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.data.holder.BellHolder;
import com.solvodor.zrt.data.holder.Placeholder;
import com.solvodor.zrt.data.bean.ShareObject;
import com.solvodor.zrt.push.PushClient;
import com.solvodor.zrt.push.PushHelper;
import com.solvodor.zrt.service.BellService;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.fragment.FileFragment;
import com.solvodor.zrt.ui.fragment.MainFragment;
import com.solvodor.zrt.ui.fragment.MessageFragment;
import com.solvodor.zrt.util.AppInfo;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.ShareCodec;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主界面
 */

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FrameLayout fragmentContainer;
    private TextView versionTv;

    /**
     * Index into fragments of the one currently shown; onBackPressed uses it to return to fragment
     * 0 before letting the activity close.
     */
    private int currentIndex;
    /**
     * Parallel to fragmentTags: fragments[i] is always added and looked up under fragmentTags[i],
     * "main_fragment_0" to "main_fragment_2".
     */
    private Fragment[] fragments;
    private String fragmentTags[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before any other setup and unregistered in onDestroy; onMessageEvent only
        // receives Placeholder events while registered.
        EventBus.getDefault().register(this);

        // Must run before registerPushChannels and showGuideIfNoBells, since both read the bell
        // list it loads.
        BellDataManager.getInstance().reloadBells();

        registerPushChannels();
        initViews();
        showGuideIfNoBells();
        startService(new Intent(this, BellService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showGuideIfNoBells() {

        if(BellDataManager.getInstance().isEmpty()) {
            AddBellGuideActivity.start(this);
        }
    }

    /**
     * Each client is registered, then mapped to the uid of every bell currently in
     * BellDataManager. The whole pass runs again on every Placeholder event, so a bell added later
     * gets mapped too.
     */
    private void registerPushChannels() {
        PushClient googleClient = PushHelper.createPushClient(1);
        googleClient.register(this);
        for(CameraDevice device : BellDataManager.getInstance().getBells()) {
            googleClient.map(this, device.getUid());
        }


        PushClient jpushClient = PushHelper.createPushClient(2);
        jpushClient.register(this);
        for(CameraDevice device : BellDataManager.getInstance().getBells()) {
            jpushClient.map(this, device.getUid());
        }
    }

    /**
     * Delivered on the main thread; the event's contents are never read, only its arrival triggers
     * the re-registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Placeholder holder) {
        registerPushChannels();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The release is queued on ConnectionHelper, so onDestroy returns without waiting for the
        // devices to close.
        releaseBells();
        super.onDestroy();
    }

    /**
     * Releases each non-null device first and only then calls IotcManager.shutdown, logging the
     * time for the device loop and for the whole job; a null bell list skips straight to shutdown.
     */
    private void releaseBells() {
        ConnectionHelper.execute(new Runnable() {
            @Override
            public void run() {
                Logger.log("release bells in MainActivity destroy");
                long start = System.currentTimeMillis();
                if(BellDataManager.getInstance().getBells() != null) {
                    for(CameraDevice device : BellDataManager.getInstance().getBells()) {
                        if(device != null) {
                            device.release();
                        }
                    }
                }

                long end = System.currentTimeMillis();
                Logger.log("bell release time " + (end - start));
                IotcManager.shutdown();
                Logger.log("BellManage release time " + (System.currentTimeMillis() - start));
            }
        });

    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.id_activity_main_drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.id_activity_main_navigation);
        fragmentContainer = (FrameLayout) findViewById(R.id.id_activity_main_fl);
        versionTv = (TextView) findViewById(R.id.id_main_version);
        versionTv.setText(AppInfo.getVersionName(this));

        bindClickListeners();
        initFragments();
    }

    private void bindClickListeners() {
        findViewById(R.id.id_main_menu_iv).setOnClickListener(this);
        findViewById(R.id.id_main).setOnClickListener(this);
        findViewById(R.id.id_message).setOnClickListener(this);
        findViewById(R.id.id_files).setOnClickListener(this);
        findViewById(R.id.id_settings).setOnClickListener(this);
        findViewById(R.id.id_help).setOnClickListener(this);
    }

    /**
     * Fresh fragments are built every time, but on recreation any fragment the FragmentManager
     * already holds under the matching tag replaces the new one, so each tag maps to a single
     * fragment.
     */
    private void initFragments() {
        fragments = new Fragment[3];
        fragments[0] = new MainFragment();
        fragments[1] = new MessageFragment();
        fragments[2] = new FileFragment();

        fragmentTags = new String[3];
        for(int i = 0; i < 3; i ++) {
            fragmentTags[i] = "main_fragment_" + i;
            // A recreated activity gets its fragments back under the same tags; use those.
            if(getSupportFragmentManager().findFragmentByTag(fragmentTags[i]) != null) {
                fragments[i] = getSupportFragmentManager().findFragmentByTag(fragmentTags[i]);
            }
        }

        showFragment(0);
    }

    /**
     * Works in two transactions: the first adds the fragment under its tag only if the manager has
     * none yet, the second shows fragments[idx] and hides all others. For idx 1 that means
     * MessageFragment is added on first use, then shown while MainFragment and FileFragment are
     * hidden, and currentIndex becomes 1.
     */
    private void showFragment(int idx) {
        // Only 0 to 2 are valid with three fragments; any other index, such as 3, throws instead
        // of touching the manager.
        if (idx < 0 || idx >= fragments.length) {
            throw new IndexOutOfBoundsException(" invalid fragment index " + idx);
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(fragmentTags[idx]) == null) {
            fm.beginTransaction().add(fragmentContainer.getId(), fragments[idx], fragmentTags[idx]).commit();
        }

        FragmentTransaction ft = fm.beginTransaction();

        for(int i = 0; i < fragments.length; i ++) {
            if(i == idx) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }

        ft.commit();
        currentIndex = idx;
    }

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Back first closes an open drawer, then returns to fragment 0 from any other fragment, and
     * only on fragment 0 falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if(currentIndex != 0) {
                showFragment(0);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The three fragment entries also close the drawer after switching; settings and help start
     * another activity and leave the drawer as it is.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_main_menu_iv:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.id_settings:
                CommonSettingsActivity.start(this);
                break;
            case R.id.id_main:
                showFragment(0);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.id_message:
                showFragment(1);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.id_files:
                showFragment(2);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.id_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled. Codes 1001, 1002 and 1004 carry a plain "uid" extra,
        // as UserInputActivity returns, and bind with no credentials. Code 1003 carries a "result"
        // string that ShareCodec decodes into uid, account and password; an empty string or a null
        // decode result is ignored.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                case 1002:
                case 1004:
                String uid = data.getStringExtra("uid");
                bindBell(uid, null, null);
                    break;
                case 1003:
                    String codedShareString = data.getStringExtra("result");
                    if(!Checks.isEmptyString(codedShareString)) {
                        ShareObject object = ShareCodec.decodeShare(codedShareString);
                        if(object != null) {
                            bindBell(object.getUid(),
                                    object.getAccount(),
                                    object.getPwd());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Looks the uid up in the IotcManager database and creates and saves a new device only when
     * none exists. Credentials are applied and saved again only when both are non-null, so the
     * plain uid path leaves an existing device's username and password unchanged. A BellHolder
     * event is posted in every case.
     */
    private void bindBell(String uid, String account, String pwd) {
        CameraDevice device = IotcManager.getDatabase().findDevice(uid);
        if(device == null) {
            device = IotcManager.newDevice(uid);
            IotcManager.getDatabase().saveDevice(device);
        }

        if(account != null && pwd != null) {
            device.setUsername(account);
            device.setPassword(pwd);
            IotcManager.getDatabase().saveDevice(device);
        }

        EventBus.getDefault().post(new BellHolder(device));
    }


}
