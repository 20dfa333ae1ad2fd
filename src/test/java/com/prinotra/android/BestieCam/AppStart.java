package com.prinotra.android.BestieCam;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.server.StubServer;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: the server stand-in on 127.0.0.1, the runtime permissions granted as a user
 * would, then AppMain, the launcher activity, under Robolectric. Prints what the main screen shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};

    /** Starts the server stand-in and points the app's net client at it. */
    static StubServer startServer() throws Exception {
        StubServer server = StubServer.start();
        LibNet.baseUrl = server.baseUrl();
        return server;
    }

    /** The server stand-in around each test (s): @Rule public final AppStart.Server server = new AppStart.Server(); */
    static class Server extends ExternalResource {
        StubServer s;
        @Override protected void before() throws Exception { s = startServer(); }
        @Override protected void after() { s.stop(); }
    }

    /** Starts AppMain as the launcher does, and lets its background tasks and launch call finish. */
    static ActivityController<AppMain> launch(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ActivityController<AppMain> main = Robolectric.buildActivity(AppMain.class).setup();
        settle(() -> false, 1500);
        return main;
    }

    /** Runs the main looper, and waits for worker threads, until the condition holds or time runs out. */
    static boolean settle(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return done.getAsBoolean();
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** A field of the program's object, private or inherited: state that no screen shows. */
    static Object field(Object o, String name) throws Exception {
        Class<?> k = o.getClass();
        while (true) try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (NoSuchFieldException e) { k = k.getSuperclass(); }
    }

    static void print(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(indent).append(v.isClickable() ? "[" : "").append(((TextView) v).getText())
                    .append(v.isClickable() ? "]" : "").append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
    }

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        try {
            AppMain main = launch(PERMISSIONS).get();
            StringBuilder out = new StringBuilder("AppMain shows:\n");
            print(main.getWindow().getDecorView(), "", out);
            System.out.println(out);
            System.out.println("Server got: " + server.log);
        } finally {
            server.stop();
        }
    }
}
