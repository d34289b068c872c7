// Stand-in for RxPermissions (com.tbruyelle.rxpermissions3): checks runtime permissions and asks the
// user for the missing ones through a headless fragment, reporting the outcome as an Observable.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissionsFragment";

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /** Emits true once if every permission is granted (asking for the missing ones), else false. */
    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }

    /**
     * Emits one Permission for all of them: granted if every one is granted; rationale if any
     * denied one should show its rationale.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            String names = TextUtils.join(", ", permissions);
            if (missing.isEmpty()) return Observable.just(new Permission(names, true, false));
            return requestFragment().request(missing.toArray(new String[0])).map(results -> {
                boolean granted = true;
                boolean rationale = false;
                for (Permission result : results) {
                    granted &= result.granted;
                    rationale |= !result.granted && result.shouldShowRequestPermissionRationale;
                }
                return new Permission(names, granted, rationale);
            });
        });
    }

    private FragmentActivity activity() {
        return activity != null ? activity : fragment.requireActivity();
    }

    private RxPermissionsFragment requestFragment() {
        FragmentManager manager = activity != null ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
        RxPermissionsFragment found = (RxPermissionsFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (found != null) return found;
        RxPermissionsFragment created = new RxPermissionsFragment();
        manager.beginTransaction().add(created, FRAGMENT_TAG).commitNow();
        return created;
    }
}
