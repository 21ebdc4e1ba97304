package com.braravia.rspohcv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.activity.SplashScreenActivity;
import com.braravia.rspohcv.views.fragment.LanguageFragment;
import com.braravia.rspohcv.views.fragment.LanguageSelectionFragment;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.BackendServer;
import standin.S3Server;

/**
 * Runs each test against fresh stand-in servers on the ports the app's settings name, and drives
 * the app as the host does: start an activity from its Intent, let the main looper run, follow the
 * activity it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;
    protected S3Server s3;
    protected Application app;

    /**
     * A test is a fresh start of the app's process, but Robolectric keeps the app's statics from
     * test to test: reset those the screens read (click debounces, which compare with a clock that
     * starts again, the shared state holder, the language page's flag, FileProvider's roots,
     * which name the previous test's folders, the AWS SDK's transfers), and create the content
     * providers.
     */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {BaseActivity.class, LanguageSelectionFragment.class}) {
            Field lastClickTime = type.getDeclaredField("lastClickTime");
            lastClickTime.setAccessible(true);
            lastClickTime.setLong(null, 0L);
        }
        Field holder = RSPOApplication.class.getDeclaredField("RSPOApplication");
        holder.setAccessible(true);
        holder.set(null, null);
        LanguageFragment.isActive = false;
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The AWS SDK's transfer state: its database of the previous test's folder, and the
        // listeners of its transfers, whose ids the next test's transfers take again.
        String transfers = "com.amazonaws.mobileconnectors.s3.transferutility.";
        for (String name : new String[] {"TransferStatusUpdater.transferStatusUpdater",
                "TransferStatusUpdater.dbUtil", "TransferDBUtil.transferDBBase",
                "TransferNetworkLossHandler.transferNetworkLossHandler"}) {
            Field field = Class.forName(transfers + name.substring(0, name.indexOf('.')))
                    .getDeclaredField(name.substring(name.indexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        Field listeners = Class.forName(transfers + "TransferStatusUpdater").getDeclaredField("LISTENERS");
        listeners.setAccessible(true);
        ((java.util.Map<?, ?>) listeners.get(null)).clear();
        // A device creates the manifest's content providers as the process starts (Picasso takes
        // its Context from its own); Robolectric does so only when one is first queried.
        Application application = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : application.getPackageManager().getPackageInfo(
                application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }

    @Before
    public void startServers() throws Exception {
        backend = new BackendServer(BackendServer.DEFAULT_PORT);
        backend.start();
        s3 = new S3Server(S3Server.DEFAULT_PORT);
        s3.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The app's HTTP calls and S3 transfers end, and their callbacks run, before the servers go:
     * a transfer still running would report to the next test's transfer of the same id.
     */
    @After
    public void stopServers() {
        awaitCallsAndTransfers();
        backend.stop();
        s3.stop();
    }

    /** Waits until the app's HTTP calls and S3 transfers have ended and their callbacks have run. */
    public void awaitCallsAndTransfers() {
        TransferUtility transfers = new TransferUtility(new AmazonS3Client(new BasicAWSCredentials("-", "-")), app);
        List<TransferState> settled = List.of(TransferState.COMPLETED, TransferState.FAILED, TransferState.CANCELED,
                TransferState.PAUSED, TransferState.WAITING_FOR_NETWORK);
        waitUntil(() -> OkHttpListener.getInstance().dispatcher().runningCallsCount() == 0
                && transfers.getTransfersWithType(TransferType.ANY).stream().allMatch(t -> settled.contains(t.getState())));
    }

    /** Sets the device's network up or down, as AppUtil.isNetworkConnected reads it. */
    public static NetworkInfo setOnline(boolean online) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return info;
    }

    /** Runs the main looper (and OkHttp's callbacks posted to it) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets delayed main-thread work (splash delay, debounces) pass. */
    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the next activity the app starts, and starts it as the host would. */
    public Activity follow() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Caches a user as a login leaves it: the seed's data collector with a token the backend
     * issued, English as the language.
     */
    protected User cacheLoggedInUser(String email, String code) {
        User user = new Gson().fromJson("{\"email\":\"" + email + "\",\"code\":\"" + code + "\","
                + "\"first_name\":\"Ana\",\"last_name\":\"Putri\",\"has_communal_land\":true,"
                + "\"group_manager\":{\"name\":\"Siti Rahmawati\",\"company\":\"Sawit Lestari Cooperative\"},"
                + "\"language\":\"en\",\"language_id\":1}", User.class);
        user.setToken(backend.issueToken(email));
        CacheManagerUtil.saveUserData(app, user);
        CacheManagerUtil.saveLanguageCode(app, "en");
        return user;
    }

    /** Starts the launcher and follows it to the screen it lands on. */
    protected Activity launch() {
        start(new Intent(app, SplashScreenActivity.class));
        passTime(1000);
        return follow();
    }

    /** The dialog of the app's own layout (title, text, buttons) shown last, or null. */
    public static Dialog promptDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.dialog_title) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The texts shown on the screen (visible and on it), in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
