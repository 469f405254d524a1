package com.zennerel.oreoandroid8.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part under Robolectric, as the device would: creates the services that the app
 * binds or starts, hands their binders to bindService, runs the started ones, and runs the main
 * looper. MediaPlayer plays every source for a minute; AsyncTasks run as soon as they are
 * executed and deliver on the main looper.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AndroidHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bind(new Intent("com.zennerel.oreoandroid8.sounds.soundboard.action.START", null, app,
                SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /**
     * bindService with an intent like this one connects to the service's binder.
     */
    private void bind(Intent intent) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                return IntentService.class.isAssignableFrom(type)
                        ? Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get()
                        : Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Starts a screen from its launcher entry in the manifest and runs what that sets going.
     */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                ActivityController<A> controller = Robolectric.buildActivity(screen,
                        launcher.setClassName(app, info.activityInfo.name)).setup();
                run();
                return controller;
            }
        }
        throw new IllegalArgumentException(screen.getName() + " has no launcher entry");
    }

    /**
     * Runs the main looper and each service started meanwhile until nothing is left to do.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bindService calls with the started services.
            if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                handle(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers a start command; an IntentService handles it at once on this thread.
     */
    void handle(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        if (service instanceof IntentService) {
            try {
                Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
