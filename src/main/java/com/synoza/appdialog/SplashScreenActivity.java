package com.synoza.appdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The launcher's screen: applies a package left from an earlier download, unpacks the bundled app
 * on the first start, checks the sync server for an update and hands over to the web view.
 */
public class SplashScreenActivity extends Activity {
    private AppdialogApplication app;
    private View splash;
    private TextView status;
    private TextView message;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splash = findViewById(R.id.splash);
        status = findViewById(R.id.splashStatus);
        message = findViewById(R.id.splashMessage);
        progress = findViewById(R.id.splashProgress);
        app = (AppdialogApplication) getApplication();
        app.setSplashActivity(this);
        String landingPage = getIntent().getStringExtra("landingPage");
        if (landingPage != null && !landingPage.isEmpty()) {
            app.setPendingUrl(landingPage);
        }
        app.startPackageCheck();
        new Thread(() -> {
            app.prepareAppStart();
            runOnUiThread(this::checkForUpdate);
        }).start();
    }

    /** Without a sync to wait for, the web view opens once the splash has shown briefly. */
    private void checkForUpdate() {
        app.startStateTimer();
        long wakeUp = app.checkWakeUp(false);
        if (wakeUp == AppdialogApplication.WAKEUP_STATUS_NONE || wakeUp == AppdialogApplication.WAKEUP_STATUS_NOTYET) {
            app.changeState(AppdialogApplication.STATE_SKIPSPLASH);
            app.resetStateAndRunQueued();
        }
    }

    public void setStatus(final String text) {
        runOnUiThread(() -> status.setText(text));
    }

    public void showMessage(final String text) {
        runOnUiThread(() -> message.setText(text));
    }

    public void showDownloadProgress() {
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
    }

    public void showProgress(int percent) {
        progress.setProgress(percent);
    }

    public void hideSplash() {
        splash.setVisibility(View.GONE);
    }
}
