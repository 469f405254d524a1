/*
 * Runs the Android side of the app under Robolectric. The constructor registers a binder for the
 * two bound services, and service() creates at most one live instance per class name. step()
 * drives one round: it idles the main looper, replaces any bound service whose clients have all
 * gone, and then delivers the next real start intent through handle(). run() repeats step() until
 * none is left. launch() and open() bring up a screen. shutdown() must come last in a test, after
 * every other call.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does Android's part under Robolectric, as the device would: creates the services that the app
 * binds or starts, hands their binders to bindService, runs the started ones, and runs the main
 * looper. A service that was only bound ends when its last client unbinds; the next bind creates
 * a new one. MediaPlayer plays every source for a minute; the device knows .ogg files and has
 * its storage mounted; AsyncTasks run as soon as they are executed and deliver on the main
 * looper.
 */
final class AndroidHost {

    /**
     * The application that every bind, start and lookup goes through; tests also register
     * receivers and read notifications through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live services by class name: an entry exists from creation until destroy(), so containsKey
     * tells whether a service is alive now.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The intents registered for bindService. They are used to tell bind entries apart from start
     * entries in Robolectric's started list, and they mark a service as bound for stoppedBySelf().
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /** Services made for the next bind, created when it comes. */
    private final Map<String, ServiceController<? extends Service>> uncreated = new HashMap<>();
    /** Services that were started and were not destroyed since. */
    private final Set<String> started = new HashSet<>();
    /**
     * Shared by every service; the first command delivered gets start id 1.
     */
    private int startId;

    AndroidHost() {
        // Zero as the second argument means a prepared source is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // execute() runs an AsyncTask's background work on the calling thread before returning.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each bind() call creates its service at once through service(), so both services exist
        // before any screen binds.
        bind(new Intent("com.zennerel.oreoandroid8.sounds.soundboard.action.START", null, app,
                SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /**
     * bindService with an intent like this one connects to the service's binder.
     */
    private void bind(Intent intent) {
        // Recorded first so that step() can recognise this bind in the started list and
        // re-register a fresh binder for it later.
        bindIntents.add(intent);
        // The binder comes from the instance that service() just created, so a client that binds
        // reaches that very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    /**
     * The cast holds because the instance kept under a class's name is always built from that
     * class.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        // Returns the existing instance when one is alive. Otherwise it creates a controller that
        // step() prepared, or builds a new service of the kind the class is.
        return services.computeIfAbsent(className, name -> {
            if (uncreated.containsKey(name)) {
                // Removing the controller means a prepared instance is created only once; its
                // binder was already handed out in step(), so the client and the created service
                // are the same object.
                return uncreated.remove(name).create().get();
            }
            Class<? extends Service> type = type(name);
            return IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get()
                    : Robolectric.buildService(type).create().get();
        });
    }

    /**
     * The class name comes from an intent's component. A name that does not load becomes an
     * unchecked exception, so callers need no throws clause.
     */
    private static Class<? extends Service> type(String className) {
        try {
            return Class.forName(className).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the service had clients and the last of them has unbound.
     */
    private boolean lastClientUnbound(String className) {
        // Robolectric keeps each client connection with the service it connected to.
        Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        boolean hadClients = false;
        for (Map.Entry<ServiceConnection, Object> client : connected.entrySet()) {
            // Each connection's data records the component it bound, and that is compared with the
            // class name.
            ComponentName service = ReflectionHelpers.getField(client.getValue(), "componentNameForBindService");
            if (service.getClassName().equals(className)) {
                if (bound.contains(client.getKey())) {
                    return false;
                }
                hadClients = true;
            }
        }
        return hadClients;
    }

    /**
     * Callers only pass a name that is in services. Removing the name from started comes first, so
     * a later bind starts from an unstarted service.
     */
    private void destroy(String className) {
        started.remove(className);
        services.remove(className).onDestroy();
    }

    /**
     * Starts a screen from its launcher entry in the manifest and runs what that sets going.
     */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        // run() then delivers the start commands the screen sent while it came up.
        ActivityController<A> controller = open(screen);
        run();
        return controller;
    }

    /**
     * Starts a screen from its launcher entry; the services it starts wait for run().
     */
    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        // The intent is limited to the app's own package, so only the manifest's launcher
        // activities are candidates.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // setup() takes the activity up to resumed and visible. The idle that follows
                // delivers what the screen posted, such as service connections.
                ActivityController<A> controller = Robolectric.buildActivity(screen,
                        launcher.setClassName(app, info.activityInfo.name)).setup();
                shadowOf(Looper.getMainLooper()).idle();
                return controller;
            }
        }
        // Thrown for any activity that is not a launcher entry of this package.
        throw new IllegalArgumentException(screen.getName() + " has no launcher entry");
    }

    /**
     * Runs the main looper and each service started meanwhile until nothing is left to do.
     */
    void run() {
        // Stops once step() finds no pending start intent other than bind entries.
        while (step()) {
        }
    }

    /**
     * Runs the main looper and the next service started, if any; false when there was none.
     */
    boolean step() {
        // A bind to a service that ended creates a new one before its client connects.
        for (Intent pending : shadowOf(app).getAllStartedServices()) {
            // Creating the service here means onCreate runs before the idle below delivers the
            // connection to the client.
            if (uncreated.containsKey(pending.getComponent().getClassName())
                    && bindIntents.stream().anyMatch(pending::filterEquals)) {
                service(pending.getComponent().getClassName());
            }
        }
        // Delivers connections, broadcasts and posted work, including unbind calls that the check
        // below looks at.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent bind : bindIntents) {
            String name = bind.getComponent().getClassName();
            // A service that was started and has not stopped itself stays alive after its last
            // client leaves. Otherwise it is destroyed and replaced by an uncreated controller
            // whose binder answers the next bind; service() creates it when that bind shows up.
            if (services.containsKey(name) && lastClientUnbound(name)
                    && (!started.contains(name) || shadowOf(services.get(name)).isStoppedBySelf())) {
                destroy(name);
                ServiceController<? extends Service> fresh = Robolectric.buildService(type(name));
                uncreated.put(name, fresh);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                        fresh.get().onBind(bind));
            }
        }
        // Each call takes the next intent off Robolectric's queue, so a skipped bind entry is
        // consumed.
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric lists bindService calls with the started services.
        while (intent != null && bindIntents.stream().anyMatch(intent::filterEquals)) {
            intent = shadowOf(app).getNextStartedService();
        }
        if (intent == null) {
            return false;
        }
        handle(intent);
        // Lets whatever the service posted to the main thread run before the next round.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Ends the app's process as Android would between two runs: the services are destroyed and
     * the app's static references dropped, so the next test starts afresh.
     */
    void shutdown() {
        // Every live service gets onDestroy before the maps are cleared, so none is left holding
        // resources.
        services.values().forEach(Service::onDestroy);
        services.clear();
        uncreated.clear();
        started.clear();
        // What the services started as they ended, such as saving the cache index.
        run();
        // Only non-final static reference fields are reset to null; primitives and finals keep
        // their values.
        for (Class<?> type : new Class<?>[] {AudioService.class, AudioCacheService.class, Playlist.class,
                Audio182178_PlaylistManager.class, Audio182418_PlaylistManager.class,
                Audio182511_PlaylistManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Clearing the broadcast manager's singleton drops the receivers that the tests
        // registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Delivers a start command and waits for an IntentService's worker. A service that stops
     * itself, and is not bound, is destroyed: an IntentService's queue is dropped then, while the
     * intent in hand runs to its end.
     */
    void handle(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = service(name);
        // Marked as started before the command, so step() keeps the service alive after its
        // clients unbind.
        started.add(name);
        service.onStartCommand(intent, 0, ++startId);
        // onStartCommand only queues the intent for an IntentService. Idling the worker looper
        // runs what is queued there, this intent included, before the checks below.
        if (!stoppedBySelf(service) && service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        // Checked again because handling the intent on the worker may itself have called stopSelf.
        if (stoppedBySelf(service)) {
            destroy(name);
            if (service instanceof IntentService) {
                try {
                    ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private boolean stoppedBySelf(Service service) {
        // Both services bound in the constructor never count here, so handle() does not destroy
        // them; step() does that once their last client leaves.
        return shadowOf(service).isStoppedBySelf() && bindIntents.stream()
                .noneMatch(bind -> bind.getComponent().getClassName().equals(service.getClass().getName()));
    }
}
