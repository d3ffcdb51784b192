/*
 * Drives the app's services in a Robolectric test. Intents the code starts are pulled from the
 * shadow application and delivered by calling onStartCommand directly. The main looper is idled
 * between polls, so AsyncTask callbacks and posted work run. One receiver records every local
 * broadcast whose action pairs a known sender with a known outcome. The run test builds one intent
 * from system properties, starts it, waits until three seconds pass with no activity, then prints
 * every broadcast.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start on the Robolectric host, and the host's part of Android that the tests share:
 * external storage mounted, each intent that the app starts handed to the service it names (one
 * instance per service class, created once), the main looper run while background work goes on,
 * and every local broadcast recorded. Run it with
 * mvn -q test -Dtest=AppHost -Dservice=NAME -Daction=ACTION -Dextras="KEY=text;KEY:boolean=true;KEY:long=1;KEY:int=@array/name"
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Each sender is crossed with each outcome to form the full action, e.g. AudioCacheSaver and
     * SAVED give com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.SAVED.
     * Broadcasts with any other action are not recorded.
     */
    private static final String[] SENDERS = {"FileDownloader", "AudioCache", "AudioCacheSaver", "AudioCacheLoader",
            "AudioCacheUpdater", "Audioplayer_1597270961_ec492f2f29.PlaylistManager"};
    private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR",
            "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ALREADY_IN_CACHE", "FILE_NOT_FOUND", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver on the main thread. await and settle read it between
     * polls.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One instance per class, created on its first start and reused afterwards. An IntentService
     * therefore keeps its worker across starts.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Incremented before each start, so start ids begin at 1.
     */
    private int startId;
    /**
     * Index of the first broadcast await has not yet examined. Older entries are never re-examined
     * until clear resets it.
     */
    private int awaited;

    public AppHost() throws ReflectiveOperationException {
        // Each host is a new app process: the services of an earlier one no longer receive.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // StorageHelper.isAvailable reads this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : SENDERS) {
            for (String broadcast : BROADCASTS) {
                filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline." + sender + ".broadcast." + broadcast);
            }
        }
        // Registered on the application before any service starts, so no early broadcast is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // setupService creates the service and calls onCreate once; later starts reuse it.
            service = Robolectric.setupService(serviceClass);
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Starts the service that the intent names, as startService does on a device.
     */
    void start(Intent intent) {
        try {
            // Works only for explicit intents. An intent without a component fails here, and a
            // class that is not a Service fails in asSubclass.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Delivers the intent the way the system would; an IntentService queues it for its
            // worker thread.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hands on the intents started so far and runs the main looper once.
     *
     * @return true when anything was handed on or run.
     */
    boolean step() {
        // Checked before idling, because idle() empties the queue.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Services started while an earlier intent was handled wait in the shadow application;
        // this loop delivers them too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            start(started);
            busy = true;
        }
        return busy;
    }

    /**
     * Runs the host until a broadcast of the action comes after the one last awaited, and returns
     * it.
     */
    Intent await(String action) {
        // Polls every 20 ms for up to 20 seconds. Each pass runs one step, then scans only the
        // broadcasts it has not yet looked at.
        long end = System.currentTimeMillis() + 20000;
        for (; System.currentTimeMillis() < end; pause()) {
            step();
            for (; awaited < broadcasts.size(); awaited++) {
                if (broadcasts.get(awaited).getAction().equals(action)) {
                    // awaited moves past the match, so a second await for the same action needs a
                    // new broadcast. With [PROGRESS, SAVED] and awaited at 0, await of SAVED
                    // returns index 1 and leaves awaited at 2.
                    return broadcasts.get(awaited++);
                }
            }
        }
        // The message lists the recorded outcome suffixes, such as [PROGRESS, ERROR], to show what
        // came instead.
        throw new AssertionError("no broadcast " + action + " in " + actions());
    }

    void clear() {
        // Both are reset together, so awaited never points past the list.
        broadcasts.clear();
        awaited = 0;
    }

    /**
     * Runs the host until nothing more has come for quietMillis.
     */
    void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis();
        // Quiet means no looper work, no started intent and no new broadcast; any of these
        // restarts the clock. Work on a service's worker thread that runs longer than quietMillis
        // without broadcasting is not waited for.
        for (int seen = broadcasts.size(); System.currentTimeMillis() - quietSince < quietMillis; pause()) {
            if (step() || seen != broadcasts.size()) {
                seen = broadcasts.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps the part after the last dot, e.g. ...AudioCacheLoader.broadcast.LOADED gives
            // LOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        // The device's external storage, where the audio cache lives, stays after the run.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "device").toAbsolutePath());
        Intent intent = new Intent(System.getProperty("action"));
        // The service property is a class name in this package, e.g. AudioCacheSaver.
        intent.setClassName(app, getClass().getPackage().getName() + "." + System.getProperty("service"));
        String extras = System.getProperty("extras", "");
        // An absent or empty extras property adds no extras; entries are separated by semicolons.
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(";")) {
            // Split on the first = only, so a value may itself contain =. An entry with no = fails
            // when reading nameAndValue[1].
            String[] nameAndValue = extra.split("=", 2);
            // A name may carry a :type suffix; without one the value stays a string.
            // FILENAME=cache.json stays text, while FLAG:boolean=true becomes a boolean.
            String[] nameAndType = nameAndValue[0].split(":");
            String value = nameAndValue[1];
            String type = nameAndType.length > 1 ? nameAndType[1] : "string";
            if (type.equals("boolean")) {
                // parseBoolean gives true only for "true", ignoring case; any other value is
                // false.
                intent.putExtra(nameAndType[0], Boolean.parseBoolean(value));
            } else if (type.equals("long")) {
                intent.putExtra(nameAndType[0], Long.parseLong(value));
            } else if (type.equals("int")) {
                // A value starting with @ is looked up as a resource name: @array/name gives that
                // array's id, or 0 when no such resource exists. Any other value is parsed as a
                // decimal int.
                intent.putExtra(nameAndType[0], value.startsWith("@")
                        ? app.getResources().getIdentifier(value.substring(1), null, app.getPackageName())
                        : Integer.parseInt(value));
            } else {
                intent.putExtra(nameAndType[0], value);
            }
        }
        start(intent);
        // Three quiet seconds end the run. Broadcasts are then printed in arrival order, each with
        // its extras.
        settle(3000);
        for (Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
    }
}
