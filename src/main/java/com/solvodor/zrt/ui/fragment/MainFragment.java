/*
 * Main screen listing bells from BellDataManager, with a pull-to-refresh that checks each bell
 * online in the background, and an options popup for adding a bell by QR scan or through an
 * access-point flow. It is subscribed to EventBus from onCreateView to onDestroyView. A new bell
 * is saved, redrawn and followed by a Placeholder event; a label change redraws; a text event
 * unmaps that text from the default push client and then redraws. Each of these paths, like resume
 * and refresh, ends with notifyDataSetChanged on the adapter built from the manager's bell list.
 */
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
import com.solvodor.zrt.push.PushClient;
import com.solvodor.zrt.push.PushHelper;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;
import com.solvodor.zrt.ui.adapter.MainAdapter;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.base.PermissionCallback;
import com.solvodor.zrt.zxing.activity.CaptureActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private PopupWindow optionsPopup;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_main, container, false);

        initViews(result);
        setupAdapter();

        // Registered here and unregistered in onDestroyView, so events arrive only while
        // recyclerView is set; the handlers below use it without a null check.
        EventBus.getDefault().register(this);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on each resume, so changes made while this screen was hidden show up.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BellHolder bellHolder) {
        CameraDevice bell = bellHolder.getBell();
        BellDataManager.getInstance().saveBell(bell);
        recyclerView.getAdapter().notifyDataSetChanged();
        postRefreshEvent(bell.getUid());
    }

    private void postRefreshEvent(String uid) {
        // Posted from whichever thread calls it; refreshData calls it from the io thread.
        EventBus.getDefault().post(new Placeholder());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LabelHolder holder) {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextHolder holder) {
        PushClient pushClient = PushHelper.createDefaultPushClient();
        pushClient.unmap(getContext(), holder.getText());
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void setupAdapter() {
        // The adapter is built once from the manager's list; later changes show only through the
        // notifyDataSetChanged calls in this class.
        recyclerView.setAdapter(new MainAdapter(BellDataManager.getInstance().getBells(), getContext()));
    }

    private void setupPopupMenu() {
        View menuView = View.inflate(getContext(), R.layout.main_menu, null);
        optionsPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setFocusable(true);
        // A background drawable is set so that, together with setOutsideTouchable, a touch outside
        // the popup dismisses it.
        optionsPopup.setBackgroundDrawable(new BitmapDrawable());
        menuView.findViewById(R.id.id_pop_ap).setOnClickListener(this);
        menuView.findViewById(R.id.id_pop_qr).setOnClickListener(this);
    }

    private void initViews(final View root) {
        root.findViewById(R.id.id_main_options_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built by setupPopupMenu at the end of initViews, before any click
                // can arrive.
                optionsPopup.showAsDropDown(root.findViewById(R.id.id_main_options_iv), 0, 0);
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.id_fragment_main_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.id_fragment_refresh_srl);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        setupPopupMenu();
    }

    /**
     * On the io thread this initialises the IOTC layer, then for each non-null bell in turn posts
     * a Placeholder and calls checkOnline. It emits the last status found, or -1 when there is no
     * non-null bell.
     */
    private void refreshData() {
        final List<CameraDevice> bells = BellDataManager.getInstance().getBells();

        // If no status arrives within 3 seconds, the timeout raises an error, which stops the
        // spinner through onError instead of onNext.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) {
                IotcManager.initIotc();
                int onlineStatus = -1;
                for (CameraDevice bell : bells) {
                    if (bell != null) {
                        postRefreshEvent(bell.getUid());
                        onlineStatus = bell.checkOnline();
                    }
                }
                e.onNext(onlineStatus);
            }
        }).timeout(3L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Integer onlineStatus) {
                        // The status value is only logged; the success path redraws and stops the
                        // spinner.
                        handleResult(onlineStatus);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the spinner stops but the list is not redrawn.
                        Logger.logThrowable(e);
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void handleResult(Integer onlineStatus) {
                        Logger.debug("onNext " + onlineStatus);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_pop_qr:
                // Only CAMERA is requested. On grant the scanner starts with request code 1003.
                // The cast requires getActivity() to return a BaseActivity, and 1001 must not clash
                // with other permission codes of that activity.
                String[] permissions = new String[] {
                        android.Manifest.permission.CAMERA
                };
                ((BaseActivity) getActivity()).requestPermissionsWithCallback(
                        permissions,
                        1001,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode, String[] permissions) {
                                CaptureActivity.start(MainFragment.this.getActivity(), 1003);
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String[] permissions) {

                            }
                        });
                // The popup closes right after the request is made, before the user answers any
                // permission dialog.
                optionsPopup.dismiss();
                break;
            case R.id.id_pop_ap:
                // The access-point flow starts directly with request code 1004 and needs no
                // permission check here.
                AddBellByApActivity.start(getActivity(), 1004);
                optionsPopup.dismiss();
                break;
        }
    }
}
