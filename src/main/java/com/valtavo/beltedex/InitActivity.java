/*
 * Startup activity that asks for coarse location and, from API 33, notification permission. It
 * then polls App.appOpenAd every 250 ms and starts MainActivity as soon as the ad is available or
 * the poll count passes 20. If the ad never loads, 22 checks run at counts 0 through 21, which is
 * about 5.5 s.
 */
package com.valtavo.beltedex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class InitActivity extends AppCompatActivity {

    /**
     * Counts failed polls. Each poll that finds no ad adds one.
     */
    int adWaitCount = 0;
    int locationPermissionRequestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_activity);
        RequestPermission();
        RequestPermissionNotification();
        waitLoadAd(this);
    }

    private void RequestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No request is made when the system says a rationale should be shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        locationPermissionRequestCode);
            }
        }
    }

    private void RequestPermissionNotification(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(!NotificationManagerCompat.from(this).areNotificationsEnabled()){
                // Requested only while notifications are disabled, with request code 10111.
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS } ,10111 );
            }
        }
    }

    // Polls every 250 ms until the app-open ad is ready or about 20 attempts have passed
    private void waitLoadAd(Context context){
        // new Handler() uses the calling thread's looper, here the main thread, so the check and
        // startActivity run there.
        new Handler().postDelayed(() -> {
            if(adWaitCount > 20) {
                startActivity(new Intent(context, MainActivity.class));
            }
            else
            {
                if (App.appOpenAd.isAdAvailable()) {
                    startActivity(new Intent(context, MainActivity.class));
                } else {
                    // The next poll is only scheduled here. The increment runs before it fires.
                    waitLoadAd(context);
                    adWaitCount++;
                }
            }
        }, 250);
    }
}
