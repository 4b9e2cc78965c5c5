package com.belvoria.prophawk;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.login.PaymentFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.PicassoProvider;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import net.yazeed44.imagepicker.util.PickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the backend replacement, the main looper, and the app's own screens as a user moves through them. */
public final class Flow {
    private Flow() {}

    public static Backend backend() {
        try {
            return Backend.start(Integer.getInteger("backend.port", 18080));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until cond holds (loopj answers from its own threads). */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until no request of the app's HTTP client is running and its answers are delivered. The pool's counts
     *  miss a task that a thread has taken but not yet started, so the quiet must last three checks. */
    public static void settle() {
        ThreadPoolExecutor pool;
        try {
            Field f = API.class.getDeclaredField("client");
            f.setAccessible(true);
            pool = (ThreadPoolExecutor) ((AsyncHttpClient) f.get(null)).getThreadPool();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        int[] quiet = {0};
        until(() -> pool.getCompletedTaskCount() == pool.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle() ? ++quiet[0] >= 3 : (quiet[0] = 0) > 0);
    }

    /** Runs a step with the device offline: the app's HTTP client reaches nothing, so its requests fail with no body. */
    public static void offline(Runnable step) {
        try {
            Field f = API.class.getDeclaredField("client");
            f.setAccessible(true);
            Object online = f.get(null);
            AsyncHttpClient none = new AsyncHttpClient();
            none.setProxy("127.0.0.1", 9);
            none.setMaxRetriesAndTimeout(0, 0);
            f.set(null, none);
            try {
                step.run();
                settle();
            } finally {
                f.set(null, online);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The backend's live endpoint table, so that a test can have an endpoint answer as a server in trouble does. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Backend.Handler> handlers() {
        try {
            Field f = Backend.class.getDeclaredField("handlers");
            f.setAccessible(true);
            return (java.util.Map<String, Backend.Handler>) f.get(backend());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a new picture named after the prefix, taps the form's image button and chooses just that file. */
    public static File pick(FragmentActivity home, View form, String prefix) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File img = new File(dir, prefix + UUID.randomUUID() + ".jpg");
        dir.mkdirs();
        Files.write(img.toPath(), img.getName().getBytes());
        click(form, R.id.image);
        pick(home, img);
        return img;
    }

    /** Chooses just this file in the image picker that the screen has started, and confirms. */
    public static void pick(FragmentActivity home, File img) {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) list.setItemChecked(i, img.getPath().equals(list.getItemAtPosition(i)));
        root.getChildAt(1).performClick();
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The host's part that the OS does on a device: the library content provider the manifest would install. */
    public static void host() {
        backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (picasso) return;
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belvoria.prophawk.com.squareup.picasso");
        picasso = true;
    }

    private static boolean picasso;

    /** Lets answers to requests of an earlier test arrive before this test starts; their screens are gone. */
    private static void drain() {
        for (int i = 0; i < 100; i++) {
            try {
                settle();
                return;
            } catch (RuntimeException e) {
                // an answer for a screen of an earlier test
            }
        }
    }

    public static Login launch() {
        host();
        drain();
        AMA.User_ID = "";
        ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
        return c.get();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Clicks a view as a user would; a ripple layout hands its click listener to its one child. */
    public static void click(View root, int id) {
        click(root.findViewById(id));
    }

    public static void click(View v) {
        if (v instanceof MaterialRippleLayout) v = ((MaterialRippleLayout) v).getChildAt(0);
        v.performClick();
    }

    /** Message of the newest dialog once it shows a message (null-safe until then). */
    public static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        View v = d.findViewById(android.R.id.message);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    public static String waitAlert() {
        until(() -> alert() != null);
        String s = alert();
        ShadowDialog.getLatestDialog().dismiss();
        return s;
    }

    public static void dismissAlerts() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
    }

    public static Fragment top(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    public static void signIn(Login login, String user, String password) {
        View v = top(login).getView();
        type(v, R.id.username, user);
        type(v, R.id.password, password);
        click(v, R.id.ripple_login);
    }

    /** Signs in from the launcher; an unpaid user pays on the payment screen with a test-only paid billing answer. */
    public static HomeActivity home(String user, String password) {
        final Login login = launch();
        signIn(login, user, password);
        until(() -> shadowOf(login).peekNextStartedActivity() != null || top(login) instanceof PaymentFragment);
        if (top(login) instanceof PaymentFragment) {
            fillCard(top(login).getView());
            Stripe.Gateway unpaid = Stripe.gateway;
            Stripe.gateway = card -> new Token("tok_" + UUID.randomUUID());
            try {
                click(top(login).getView(), R.id.ripple_login);
                until(() -> shadowOf(login).peekNextStartedActivity() != null);
            } finally {
                Stripe.gateway = unpaid;
            }
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        settle();
        return home;
    }

    public static void fillCard(View screen) {
        ViewGroup card = (ViewGroup) screen.findViewById(R.id.card_input_widget);
        ((EditText) card.getChildAt(0)).setText("4242424242424242");
        ((EditText) card.getChildAt(1)).setText("12/39");
        ((EditText) card.getChildAt(2)).setText("123");
    }

    /** Taps a drawer entry by its title and returns the screen it opened. */
    public static Fragment menu(HomeActivity home, String title) {
        settle();
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("title"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(50);
                return top(home);
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Text of every TextView under root, for assertions. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText()).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
