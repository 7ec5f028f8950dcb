package com.github.kayvannj.permission_utils;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for PermissionUtil of the permission_utils library (com.github.kayvannj.permission_utils),
 * which no reachable registry serves. Written from the app's calls, not from the library. ask()
 * asks Android for the permissions through the fragment; the fragment hands the answer to
 * onRequestPermissionsResult, which calls the granted or the denied callback.
 */
public class PermissionUtil {

    public static PermissionRequestObject with(Fragment fragment) {
        return new PermissionRequestObject(fragment);
    }

    public static class PermissionRequestObject {

        private final Fragment fragment;
        private String[] permissions;
        private Func granted;
        private Func denied;
        private int requestCode;

        PermissionRequestObject(Fragment fragment) {
            this.fragment = fragment;
        }

        public PermissionRequestObject request(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionRequestObject onAllGranted(Func granted) {
            this.granted = granted;
            return this;
        }

        public PermissionRequestObject onAnyDenied(Func denied) {
            this.denied = denied;
            return this;
        }

        public PermissionRequestObject ask(int requestCode) {
            this.requestCode = requestCode;
            fragment.requestPermissions(permissions, requestCode);
            return this;
        }

        /**
         * An empty answer (an interrupted request) counts as denied.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) return;
            boolean all = grantResults.length > 0;
            for (int result : grantResults)
                all &= result == PackageManager.PERMISSION_GRANTED;
            if (all) granted.call();
            else denied.call();
        }
    }
}
