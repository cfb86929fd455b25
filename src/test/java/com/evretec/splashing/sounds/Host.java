package com.evretec.splashing.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: one running instance per service class, every
 * started service intent handed to it (IntentServices work on their own worker thread, and are
 * destroyed once done), binds answered with the real service's binder, and a duration for every
 * media data source.
 */
final class Host {
    static final int DURATION_MS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private int startId;

    Host() {
        resetStatic(Audio364138_PlaylistManager.class, "currentPlaylist");
        resetStatic(AudioCacheService.class, "cachesByKey");
        resetStatic(LocalBroadcastManager.class, "mInstance");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        answerBinds(SoundboardService.class, "com.evretec.splashing.sounds.soundboard.action.START",
                service(SoundboardService.class).getPlayAction());
        answerBinds(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** The running instance of that service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Runs every service intent started so far, and what those start in turn, until all is done. */
    void run() {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            } else if (busy()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("services still busy after 20 s");
                }
                sleep(5);
            } else {
                idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    /** Hands the started intents on without waiting for the IntentServices' work. */
    void startAll() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /** The local broadcasts of those actions sent from now on, in order. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            lastStartId.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** True while an IntentService has work left; those that are done are destroyed. */
    private boolean busy() {
        boolean busy = false;
        for (Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            if (service instanceof IntentService) {
                Integer last = lastStartId.get(service);
                if (last == null || shadowOf(service).getStopSelfId() == last) {
                    service.onDestroy();
                    lastStartId.remove(service);
                    it.remove();
                } else {
                    busy = true;
                }
            }
        }
        return busy;
    }

    private void answerBinds(Class<? extends Service> serviceClass, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service(serviceClass).onBind(intent));
        }
    }

    private static void resetStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
