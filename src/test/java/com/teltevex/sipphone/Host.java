package com.teltevex.sipphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part under Robolectric, the app's host: it grants the manifest's
 * permissions as an install would, registers the device's providers (stubs/), launches SipPhone,
 * creates, starts and binds each service the app starts or binds (one instance each), launches
 * each of the app's activities that it starts, and runs the main looper in step with real time.
 * robolectric.properties installs {@link SystemPart} as the shadow of every context.
 */
public final class Host {

    static final Map<Class<?>, Service> services = new HashMap<>();
    static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    static final List<Intent> otherActivities = new ArrayList<>();
    private static long lastStep;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions, registers the providers and launches SipPhone; returns it. */
    public static SipPhone start() throws Exception {
        new ProcessBuilder("bash", "stubs/kamailio/run.sh", "start").inheritIO().start().waitFor();
        services.clear();
        activities.clear();
        otherActivities.clear();
        lastStep = System.currentTimeMillis();
        Application app = app();
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        Robolectric.setupContentProvider(device.ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(device.RingtonesProvider.class, MediaStore.AUTHORITY);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SipPhone.class.getName());
        activities.add(Robolectric.buildActivity(SipPhone.class, launch).setup());
        return (SipPhone) front();
    }

    /** The activity in front: the last one launched that is not finishing. */
    public static Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }

    /** Runs the main looper for ms of real time. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the main looper in step with real time until cond holds or ms pass; returns cond. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            step();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    static void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            launch(intent);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void launch(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
            otherActivities.add(intent);
            return;
        }
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            if (a.getClass().getName().equals(cn.getClassName()) && !a.isFinishing() && !a.isDestroyed()
                    && (a instanceof SipPhone || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
                c.newIntent(intent);
                if (a instanceof SipPhone) {
                    for (ActivityController<? extends Activity> above : activities) {
                        if (above != c && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                            above.get().finish();
                        }
                    }
                }
                activities.remove(c);
                activities.add(c);
                return;
            }
        }
        try {
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Service create(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service s = services.get(cls);
            if (s == null) {
                s = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, s);
            }
            return s;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int startId;

    static boolean ours(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app().getPackageName());
    }

    /** The shadow of every context: starts and binds the app's services for real. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SystemPart extends ShadowContextImpl {

        private static final Handler main = new Handler(Looper.getMainLooper());

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            super.startService(intent);
            if (!ours(intent)) {
                return null;
            }
            Intent copy = new Intent(intent);
            main.post(() -> create(copy).onStartCommand(copy, 0, ++startId));
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (!ours(intent)) {
                return false; // no such service on this device (the store's billing service)
            }
            Intent copy = new Intent(intent);
            main.post(() -> {
                IBinder binder = create(copy).onBind(copy);
                connection.onServiceConnected(copy.getComponent(), binder);
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }
    }
}
