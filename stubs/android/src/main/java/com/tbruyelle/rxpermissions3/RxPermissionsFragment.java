// Stand-in for RxPermissions (com.tbruyelle.rxpermissions3): a view-less fragment that asks the
// system for permissions and hands the user's answers back.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {

    private static final int REQUEST_CODE = 42;

    private final List<String[]> pendingPermissions = new ArrayList<>();
    private final List<PublishSubject<List<Permission>>> pendingSubjects = new ArrayList<>();

    /** Emits the answers for these permissions once the user has given them. */
    Observable<List<Permission>> request(String[] permissions) {
        PublishSubject<List<Permission>> subject = PublishSubject.create();
        pendingPermissions.add(permissions);
        pendingSubjects.add(subject);
        requestPermissions(permissions, REQUEST_CODE);
        return subject;
    }

    /** A cancelled request (empty answers) counts as denied. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE || pendingSubjects.isEmpty()) return;
        String[] asked = pendingPermissions.remove(0);
        PublishSubject<List<Permission>> subject = pendingSubjects.remove(0);
        List<String> answered = Arrays.asList(permissions);
        List<Permission> results = new ArrayList<>();
        for (String permission : asked) {
            int i = answered.indexOf(permission);
            boolean granted = i >= 0 && i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            results.add(new Permission(permission, granted, shouldShowRequestPermissionRationale(permission)));
        }
        subject.onNext(results);
        subject.onComplete();
    }
}
