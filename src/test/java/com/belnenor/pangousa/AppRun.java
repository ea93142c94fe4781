package com.belnenor.pangousa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.belnenor.pangousa.app.PangoApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** The host's part for the app under Robolectric: the stand-in server, a location fix, the main looper, the screen's texts. */
public class AppRun {
    public static Backend backend;

    public static void startBackend() throws Exception {
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        String url = System.getenv("APP_SERVER");
        if (url == null) {
            if (backend == null) backend = Backend.start(0);
            url = backend.baseUrl();
        }
        PangoApplication.URL_MOBYDOM_BASE = url;
        PangoApplication.URL_BASE_AVAILABILITY = url;
        settle();
    }

    private static final java.util.Set<Object> inFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static Object watchedQueue;

    /** Runs the main looper until every request the app has sent got its answer delivered (at most 10 s of real time). */
    public static void settle() {
        com.android.volley.RequestQueue q = PangoApplication.getRequestQueue();
        if (q != null && q != watchedQueue) {
            watchedQueue = q;
            inFlight.clear();
            q.addRequestEventListener((request, event) -> {
                if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.add(request);
                else if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.remove(request);
            });
        }
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!inFlight.isEmpty() && System.currentTimeMillis() < end) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void grantLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /** Runs the main looper (and time forward in small steps) until the condition holds or 20 s of real time pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    /** The activity now in front (the last one started, when it was started by the app). */
    public static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher: Next, then the phone tab of ChooseLoginActivity, the SMS code the stand-in sent, the terms, Send; returns the map screen. */
    public static MainActivity loginByPhone(String phone) {
        SessionTest.newProcess();
        startBackendUnchecked();
        grantLocation(40.7128, -74.0060);
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        android.widget.Spinner countries = init.findViewById(R.id.flagLoginSpinner);
        if (!waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0))
            throw new AssertionError("no data login: " + screen(init));
        Activity next = next(init);
        if (next == null) {
            tap(init.findViewById(R.id.nextButton));
            next = next(init);
        }
        ChooseLoginActivity login = (ChooseLoginActivity) next;
        ((TextView) login.findViewById(R.id.phoneNumber)).setText(phone);
        tap(login.findViewById(R.id.okButton));
        String digits = "1" + phone.replaceAll("\\D", "");
        View more = login.findViewById(R.id.moreFieldsContainer), codePanel = login.findViewById(R.id.codePanel);
        if (!waitFor(() -> more.getVisibility() == View.VISIBLE || codePanel.getVisibility() == View.VISIBLE))
            throw new AssertionError("no answer to the phone: " + screen(login));
        if (more.getVisibility() == View.VISIBLE) {
            ((TextView) login.findViewById(R.id.firstName)).setText("Ana");
            ((TextView) login.findViewById(R.id.lastName)).setText("Lopez");
            ((TextView) login.findViewById(R.id.email)).setText("ana" + phone + "@example.com");
            ((TextView) login.findViewById(R.id.zipCode)).setText("10007");
            tap(login.findViewById(R.id.okButton));
        }
        if (!waitFor(() -> Backend.lastCode(digits) != null && codePanel.getVisibility() == View.VISIBLE))
            throw new AssertionError("no code sent: " + screen(login));
        String code = Backend.lastCode(digits);
        int[] fields = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        for (int i = 0; i < 4; i++) ((TextView) login.findViewById(fields[i])).setText(code.substring(i, i + 1));
        tap(login.findViewById(R.id.tosButton));
        tap(login.findViewById(R.id.sendCodeButton));
        if (!waitFor(login::isFinishing)) throw new AssertionError("login not done: " + screen(login));
        return (MainActivity) next(login);
    }

    public static void startBackendUnchecked() {
        try { startBackend(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A finger's tap: PangoButtons act on touch events only, other views on their click. */
    public static void tap(View v) {
        if (v instanceof com.belnenor.pangousa.ui.buttons.PangoButton) {
            com.belnenor.pangousa.ui.buttons.PangoButton b = (com.belnenor.pangousa.ui.buttons.PangoButton) v;
            long t = SystemClock.uptimeMillis();
            android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
            android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0);
            b.onTouch(b, down);
            b.onTouch(b, up);
        } else {
            v.performClick();
        }
        settle();
    }

    /** A field of o, or a static one when o is a class, read by reflection (the superclasses' fields too). */
    public static Object field(Object o, String name) {
        try {
            for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields()) if (f.getName().equals(name)) { f.setAccessible(true); return f.get(o instanceof Class ? null : o); }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        throw new IllegalStateException(name);
    }

    /** The fragment on top of the map screen once it has its view. */
    public static <T> T top(MainActivity main, Class<T> type) {
        if (!waitFor(() -> type.isInstance(main.getTopFragment()) && main.getTopFragment().getView() != null))
            throw new AssertionError("top is " + main.getTopFragment() + ", not " + type.getSimpleName());
        return type.cast(main.getTopFragment());
    }

    /** The showing dialogs, the newest first. */
    public static List<Dialog> shownDialogs() {
        List<Dialog> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) l.add(0, d);
        return l;
    }

    /** A dialog's visible texts, joined. */
    public static String shown(Dialog d) { return String.join(" | ", texts(d.getWindow().getDecorView())); }

    /** The texts of the showing dialogs, the newest first. */
    public static List<String> shown() {
        List<String> out = new ArrayList<>();
        for (Dialog d : shownDialogs()) out.add(shown(d));
        return out;
    }

    /** The newest showing dialog whose texts, joined, include text, once it shows; the test fails when none does. */
    public static Dialog dialogWith(String text) {
        return dialogWhere(d -> shown(d).contains(text), text);
    }

    /** The newest showing dialog with a text that is exactly text, once it shows; the test fails when none does. */
    public static Dialog dialogSaying(String text) {
        return dialogWhere(d -> texts(d.getWindow().getDecorView()).contains(text), text);
    }

    private static Dialog dialogWhere(java.util.function.Predicate<Dialog> says, String text) {
        Dialog[] found = {null};
        waitFor(() -> {
            for (Dialog d : shownDialogs()) if (says.test(d)) return (found[0] = d) != null;
            return false;
        });
        if (found[0] == null) throw new AssertionError("no dialog saying " + text + " in " + shown());
        return found[0];
    }

    /** The first visible view under root whose text is text; null if none. */
    public static View byText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = byText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the view showing text in the newest showing dialog that has one. */
    public static void press(String text) {
        tap(byText(dialogSaying(text).getWindow().getDecorView(), text));
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static String screen(Activity a) {
        return a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView());
    }
}
