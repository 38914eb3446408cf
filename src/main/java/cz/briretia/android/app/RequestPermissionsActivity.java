/*
 * Base activity that, on Android M and later and only on a fresh start, asks in one request for
 * whichever of five contacts, calendar and storage permissions are not yet granted. It closes
 * itself with a toast if any of them is denied. It also runs AppVersionChecker on every onCreate,
 * including recreations.
 */
package cz.briretia.android.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cz.briretia.don.AppVersionChecker;
import cz.briretia.simple.R;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionsActivity extends AppCompatActivity {

    private String[] requiredPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null savedInstanceState means the activity is being recreated, for example after
        // rotation, so the request is not repeated then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && savedInstanceState == null) {
            List<String> permissionsToRequest = new ArrayList<>();

            for (String permission : requiredPermissions) {
                int permissionStatus = checkSelfPermission(permission);

                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);
            }
        }

        new AppVersionChecker(this).check();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked, so any permission result that reaches here counts. An empty
        // result array, as when the request is interrupted, leaves the activity open.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, getString(R.string.insufficient_permissions), Toast.LENGTH_LONG)
                        .show();

                this.finish();

                return;
            }
        }
    }
}
