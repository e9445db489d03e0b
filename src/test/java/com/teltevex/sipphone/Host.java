package com.teltevex.sipphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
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
    /** Permissions that an install does not grant: the app asks for them at run time. */
    static final Set<String> RUNTIME = new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_SETTINGS));
    /** Permissions the user refuses when the app asks (given to start); every other one is allowed. */
    public static final Set<String> refused = new HashSet<>();
    private static final Set<Object> answered = new HashSet<>();
    /** Service starts and binds, run by step() in order, outside the looper as the system would. */
    static final List<Runnable> pending = java.util.Collections.synchronizedList(new ArrayList<>());

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions, registers the providers and launches SipPhone; returns it. */
    public static SipPhone start(String... refusedPermissions) throws Exception {
        new ProcessBuilder("bash", "stubs/kamailio/run.sh", "start").inheritIO().start().waitFor();
        stop();
        pending.clear();
        activities.clear();
        otherActivities.clear();
        lastStep = System.currentTimeMillis();
        Application app = app();
        refused.clear();
        refused.addAll(Arrays.asList(refusedPermissions));
        answered.clear();
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!RUNTIME.contains(p)) {
                shadowOf(app).grantPermissions(p);
            }
        }
        Robolectric.setupContentProvider(device.ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(device.RingtonesProvider.class, MediaStore.AUTHORITY);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION}, null, null, null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
                        MediaStore.Audio.Media.INTERNAL_CONTENT_URI, c.getLong(0))),
                        new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
            }
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SipPhone.class.getName());
        activities.add(Robolectric.buildActivity(SipPhone.class, launch).setup());
        return (SipPhone) front();
    }

    /** Ends what an earlier start left running in this sandbox: its services free the SIP port. */
    public static void stop() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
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

    /** How many posts of the handler (of the runnable, unless null) wait in the main looper. */
    public static int queued(Handler h, Runnable r) {
        MessageQueue q = Looper.getMainLooper().getQueue();
        int n = 0;
        synchronized (q) {
            for (Message m = ReflectionHelpers.getField(q, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getTarget() == h && (r == null || m.getCallback() == r)) {
                    n++;
                }
            }
        }
        return n;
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
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            answerPermissions(c.get());
        }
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

    /** The system's permission dialog, answered as the user would. */
    private static void answerPermissions(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || !answered.add(r)) {
            return;
        }
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = r.requestedPermissions[i];
            if (refused.contains(p)) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(app()).grantPermissions(p);
            }
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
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
                ServiceController<? extends Service> c = Robolectric.buildService(cls, intent);
                s = c.get();
                services.put(cls, s); // before onCreate, which runs the looper
                c.create();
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

        @RealObject
        private Context real;

        /** A request from an app instance of an earlier run (its Timer fired late): no one serves it. */
        private boolean stale() {
            return real.getApplicationContext() != app();
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            super.startService(intent);
            if (!ours(intent) || stale()) {
                return null;
            }
            Intent copy = new Intent(intent);
            pending.add(() -> create(copy).onStartCommand(copy, 0, ++startId));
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
            if (!ours(intent) || stale()) {
                return false; // no such service on this device (the store's billing service)
            }
            Intent copy = new Intent(intent);
            pending.add(() -> {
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

    /** The device's audio: takes "key=value" parameters as a device does, with or without ';'. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {

        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /**
     * The device's shared storage: a public directory is the path under external storage, as on a
     * device (Robolectric's creates it as a directory, for a leading '/' at the file system root).
     */
    @Implements(Environment.class)
    public static class Storage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }
}
