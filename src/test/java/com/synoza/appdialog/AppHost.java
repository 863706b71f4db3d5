package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;

import com.synoza.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import syncserver.SyncServer;

/**
 * Does the host's part for runs and tests under Robolectric: starts the providers and the
 * activities the app starts, in the order Android would, and runs the main looper.
 */
public class AppHost {
    public final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    /** Intents for activities of other apps (browser, chooser, settings), in the order started. */
    public final List<Intent> external = new ArrayList<>();
    /** Intents for the app's own activities, in the order started. */
    public final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public AppHost() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        // each test's app has its own files folder; FileProvider keeps the first one it saw
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Installs the bundled package as the first start does, and sets the server in its config. */
    public void useServer(SyncServer server) throws IOException {
        File appDir = app.getOperationFileHelper().getAppDir();
        FileUtil.unpackArchive(app, "app", appDir);
        File info = new File(appDir, "info.xml");
        FileUtil.writeInfoValue(info, "baseHost", "http://127.0.0.1:" + server.getPort());
        FileUtil.writeInfoValue(info, "basePath", "/sync");
        FileUtil.writeInfoValue(info, "appPath", "/app/");
        FileUtil.writeInfoValue(info, "appFile", "app.php");
    }

    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        started.add(intent);
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        ActivityController<? extends Activity> top = top();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                stack.remove(controller);
                stack.add(controller);
                controller.newIntent(intent);
                if (top != null && top != controller) {
                    top.pause().stop();
                    controller.restart().resume();
                }
                return controller.get();
            }
            if (controller.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                controller.get().finish();
            }
        }
        if (top != null && !top.get().isFinishing()) {
            top.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (top != null && !top.get().isFinishing()) {
            top.stop();
        }
        stack.add(controller);
        return controller.get();
    }

    /** The user leaves the app for another one, and comes back. */
    public void leave() {
        top().pause().stop();
        step();
    }

    public void comeBack() {
        top().restart().resume();
        step();
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The activity on top, or null. */
    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (type.isInstance(controller.get())) {
                return (T) controller.get();
            }
        }
        return null;
    }

    /** Runs the main looper and the app's activity starts until condition holds; false after timeoutMs. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public <T extends Activity> T waitFor(Class<T> type) {
        runUntil(() -> type.isInstance(current()), 30000);
        if (!type.isInstance(current())) {
            throw new AssertionError("Not shown: " + type.getSimpleName() + "; on top: " + current());
        }
        return type.cast(current());
    }

    /** One round: runs what is due on the main looper, starts what the app started, ends what finished. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                external.add(intent);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == top();
                controller.pause().stop().destroy();
                stack.remove(controller);
                if (wasTop && top() != null) {
                    top().restart().resume();
                }
            }
        }
    }

    /**
     * Delivers a broadcast as Android does: an intent for a receiver of the manifest (an explicit
     * one, or one of a PendingIntent with the sender's fill-in).
     */
    public void broadcast(Intent intent) throws ReflectiveOperationException {
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        step();
    }

    public void broadcast(PendingIntent pending, Intent fillIn) throws ReflectiveOperationException {
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        intent.fillIn(fillIn, 0);
        broadcast(intent);
    }

    /** Runs a call of the page on a thread of its own, as a web view calls the bridge's methods. */
    public <T> T onBridgeThread(Callable<T> call) throws Exception {
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(thread.getLooper()).post(task);
        do {
            step();
        } while (!task.isDone());
        step();
        thread.quitSafely();
        return task.get();
    }

    public WebView webView() {
        WebViewActivity web = find(WebViewActivity.class);
        return web != null ? web.findViewById(R.id.webView) : null;
    }

    /** The last script the page was given to run. */
    public String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** What the screen shows, as text: activity, splash texts, page, latest toast and dialog. */
    public String describeScreen() {
        StringBuilder screen = new StringBuilder();
        Activity activity = current();
        screen.append("activity: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
        SplashScreenActivity splash = find(SplashScreenActivity.class);
        if (splash != null) {
            screen.append("splash status: ").append(((TextView) splash.findViewById(R.id.splashStatus)).getText()).append('\n');
            screen.append("splash message: ").append(((TextView) splash.findViewById(R.id.splashMessage)).getText()).append('\n');
        }
        if (webView() != null) {
            screen.append("web view page: ").append(shadowOf(webView()).getLastLoadedUrl()).append('\n');
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
        }
        return screen.toString();
    }

    /** Draws the window of the activity on top into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
