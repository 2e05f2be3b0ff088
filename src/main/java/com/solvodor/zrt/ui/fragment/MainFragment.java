package com.solvodor.zrt.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.BellHolder;
import com.solvodor.zrt.data.holder.LabelHolder;
import com.solvodor.zrt.data.holder.Placeholder;
import com.solvodor.zrt.data.holder.TextHolder;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.push.PushHelper;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;
import com.solvodor.zrt.ui.adapter.MainAdapter;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.base.PermissionCallback;
import com.solvodor.zrt.zxing.activity.CaptureActivity;

import io.reactivex.q;
import io.reactivex.r;
import io.reactivex.s;
import io.reactivex.u;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.c;
import org.greenrobot.eventbus.l;

/**
 * Main list of bells from BellDataManager. Pull to refresh checks whether each bell is online, and
 * a popup adds a bell by QR code or AP.
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private PopupWindow optionsPopup;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_main, container, false);

        initViews(result);
        setupAdapter();

        c.a().a(this);
        return result;
    }

    @Override
    public void u() {
        super.u();
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().e();
        }
    }

    @Override
    public void f() {
        super.f();
        c.a().b(this);
    }

    /**
     * ThreadMode.MAIN runs these handlers on the main thread, so they may touch views directly.
     */
    @l(a = ThreadMode.MAIN)
    public void onMessageEvent(BellHolder bellHolder) {
        // Saves the received bell, redraws the list, then posts a Placeholder event.
        CameraDevice bell = bellHolder.getBell();
        BellDataManager.getInstance().saveBell(bell);
        recyclerView.getAdapter().e();
        postRefreshEvent(bell.getUid());
    }

    /**
     * uid is unused. Every call posts one new Placeholder, which this class does not handle
     * itself.
     */
    private void postRefreshEvent(String uid) {
        c.a().c(new Placeholder());
    }

    @l(a = ThreadMode.MAIN)
    public void onMessageEvent(LabelHolder holder) {
        recyclerView.getAdapter().e();
    }

    @l(a = ThreadMode.MAIN)
    public void onMessageEvent(TextHolder holder) {
        // A new push client is created for every text event.
        PushHelper pushHelper = PushHelper.createDefaultPushClient();
        pushHelper.handleText(j(), holder.getText());
        recyclerView.getAdapter().e();
    }

    private void setupAdapter() {
        recyclerView.setAdapter(new MainAdapter(BellDataManager.getInstance().getBells(), j()));
    }

    private void setupPopupMenu() {
        View menuView = View.inflate(j(), R.layout.main_menu, null);
        // -2 is WRAP_CONTENT for both width and height.
        optionsPopup = new PopupWindow(menuView, -2, -2);
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setFocusable(true);
        // A background is set so outside touches dismiss the popup on older platform versions.
        optionsPopup.setBackgroundDrawable(new BitmapDrawable());
        menuView.findViewById(R.id.id_pop_ap).setOnClickListener(this);
        menuView.findViewById(R.id.id_pop_qr).setOnClickListener(this);
    }

    private void initViews(final View root) {
        root.findViewById(R.id.id_main_options_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsPopup.showAsDropDown(root.findViewById(R.id.id_main_options_iv), 0, 0);
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.id_fragment_main_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(j()));
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.id_fragment_refresh_srl);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void a() {
                refreshData();
            }
        });

        // optionsPopup is created here, before the view is returned, so the options listener set
        // above never sees null.
        setupPopupMenu();
    }

    private void refreshData() {
        final List<CameraDevice> bells = BellDataManager.getInstance().getBells();

        q.a(new s<Integer>() {
            @Override
            public void a(r<Integer> e) {
                // IotcManager is initialised on every refresh, before any bell is checked.
                IotcManager.initIotc();
                int onlineStatus = -1;
                // Posts one Placeholder per non-null bell. Only the last checked bell's status
                // reaches onNext, and it is -1 when no bell is non-null.
                for (CameraDevice bell : bells) {
                    if (bell != null) {
                        postRefreshEvent(bell.getUid());
                        onlineStatus = bell.checkOnline();
                    }
                }
                e.onNext(onlineStatus);
            }
        }).a(3L, TimeUnit.SECONDS)
                .b(io.reactivex.f.a.b())
                .a(io.reactivex.a.b.a.a())
                .subscribe(new u<Integer>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.b d) {
                    }

                    @Override
                    public void onNext(Integer onlineStatus) {
                        handleResult(onlineStatus);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logThrowable(e);
                        // The spinner is stopped on error too, so the gesture can be repeated.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                    }

                    // The status is only logged; the rows are redrawn from the bells themselves.
                    public void handleResult(Integer onlineStatus) {
                        Logger.debug("onNext " + onlineStatus);
                        recyclerView.getAdapter().e();
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_pop_qr:
                // Only CAMERA is requested. On grant the scanner starts with request code 1003.
                // The cast requires k() to return a BaseActivity, and 1001 must not clash with
                // other permission codes of that activity.
                String[] permissions = new String[] {
                        android.Manifest.permission.CAMERA
                };
                ((BaseActivity) k()).requestPermissionsWithCallback(
                        permissions,
                        1001,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode, String[] permissions) {
                                CaptureActivity.start(MainFragment.this.k(), 1003);
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String[] permissions) {

                            }
                        });
                // The popup closes at once, before the permission result arrives; on denial
                // nothing else happens.
                optionsPopup.dismiss();
                break;
            case R.id.id_pop_ap:
                // 1004 is the request code for the AP flow.
                AddBellByApActivity.start(k(), 1004);
                optionsPopup.dismiss();
                break;
        }
    }
}
