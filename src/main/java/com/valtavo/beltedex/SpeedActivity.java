/*
 * Runs a download speed test from a button and shows the measured rate, both live and at the end,
 * in a text label. onCreate sets up the edge-to-edge layout and status bar, creates the one
 * SpeedTestSocket and builds the one listener the socket reports to. A click disables the button,
 * shows the spinner and starts an AsyncTask that registers the listener and starts the download
 * off the main thread. The listener's callbacks run off the UI thread, so each hands its view
 * changes to runOnUiThread; completion and error both re-enable the button, hide the spinner and
 * unregister the listener, ready for the next run.
 */
package com.valtavo.beltedex;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.weltadex.dash.actclient.AppConfig;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.text.DecimalFormat;

/**
 * Runs a download speed test against the file the config names (a fixed one by default) and
 * shows the rate in Mbps.
 */
public class SpeedActivity extends AppCompatActivity {

    private TextView downloadSpeedValue;
    private Button startTestButton;
    private ProgressBar loadingIndicator;
    private SpeedTestSocket speedTestSocket;
    private ISpeedTestListener downloadListener;

    private void getNetSpeed() {
        new SpeedTestTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setTheme(R.style.NoActionBar);
        setContentView(R.layout.activity_speed);

        downloadSpeedValue = findViewById(R.id.downloadSpeedValue);
        startTestButton = findViewById(R.id.startTestButton);
        loadingIndicator = findViewById(R.id.loadingIndicator);

        // Pads the root view by the system bar insets so that with edge-to-edge enabled the
        // content is not drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // On API 30 and up, passing 0 with APPEARANCE_LIGHT_STATUS_BARS as the mask clears that
        // one flag, giving light status bar icons; older versions set the flags to only
        // LAYOUT_STABLE, which drops the light status bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            );
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_color));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        speedTestSocket = new SpeedTestSocket();
        startTestButton.setOnClickListener(v -> {
            // The button stays disabled until onCompletion or onError, so one run cannot overlap
            // another that would register the listener again.
            startTestButton.setEnabled(false);
            loadingIndicator.setVisibility(View.VISIBLE);
            getNetSpeed();
        });

        downloadListener = new ISpeedTestListener() {
            @Override
            public void onCompletion(SpeedTestReport report) {
                // getTransferRateBit is in bits per second, so dividing by one million gives Mbps:
                // 48,260,000 becomes 48.26, shown as "48.3 Mbps" by the one-decimal pattern.
                float downloadRate = report.getTransferRateBit().floatValue() / 1000000;
                runOnUiThread(() -> {
                    downloadSpeedValue.setText(String.format("%s Mbps", new DecimalFormat("##.#").format(downloadRate)));
                    startTestButton.setEnabled(true);
                    loadingIndicator.setVisibility(View.GONE);
                    // Removing the listener here keeps it registered once per run, since the next
                    // task adds it again before starting.
                    speedTestSocket.removeSpeedTestListener(downloadListener);
                });
                Log.d("SpeedTest", "onCompletion: " + downloadRate);
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                Log.d("SpeedTest", "onError: " + errorMessage);
                runOnUiThread(() -> {
                    startTestButton.setEnabled(true);
                    loadingIndicator.setVisibility(View.GONE);
                    speedTestSocket.removeSpeedTestListener(downloadListener);
                });
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                float downloadRate = report.getTransferRateBit().floatValue() / 1000000;
                runOnUiThread(() -> downloadSpeedValue.setText(String.format("%s Mbps", new DecimalFormat("##.#").format(downloadRate))));
                Log.d("SpeedTest", "onProgress: " + downloadRate);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The socket work runs in doInBackground so the blocking start of the download stays off the
     * main thread.
     */
    private class SpeedTestTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            speedTestSocket.addSpeedTestListener(downloadListener);
            // The URL comes from AppConfig with a fixed file as fallback, and 100 is the report
            // interval in milliseconds between onProgress calls.
            speedTestSocket.startDownload(AppConfig.getString(AppConfig.SPEEDTEST_URL, "https://ipv4.appliwave.testdebit.info/50M.iso"), 100);
            return null;
        }
    }
}
