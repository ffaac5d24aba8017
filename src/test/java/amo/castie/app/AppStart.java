package amo.castie.app;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;
import amo.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host's part of the app's start under Robolectric: the launcher activity, then the services it starts. */
public class AppStart {
    /**
     * Shared by all tests in the process; each entry is a service created here, in start order,
     * until stopServices empties it.
     */
    static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Launches CastieGUI (after CastieLoader) and creates every service the app asked to start. */
    public static CastieGUI launch() {
        // On a device the app's files dir lies in the shared storage that the LAN server serves; Robolectric keeps the two apart.
        ShadowEnvironment.setExternalStorageDirectory(new File(Utils.getFilesDirString(RuntimeEnvironment.getApplication())).toPath().resolve("../../..").normalize());
        // setup() takes the activity through create, start and resume, which is where the app
        // queues its service starts.
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        // Runs only after the activity exists, since the services to create are the ones it asked
        // for.
        startServices();
        ShadowLooper.idleMainLooper();
        return gui;
    }

    /** Taps a drawer item and returns the screen the app started for it. */
    public static <T extends Activity> T open(CastieGUI gui, int item, Class<T> cls) {
        gui.navigationView.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return started(gui, cls);
    }

    /** The activity that a asked to start, checked to be cls and created as Android would. */
    public static <T extends Activity> T started(Activity a, Class<T> cls) {
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Creates and starts each service the app has asked for since the last call, as Android would. */
    public static void startServices() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        // Services started from another service's onCreate or onStartCommand join the queue, so
        // the loop also creates them.
        while ((i = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                // Start ids count from 1 over all services created since the last stopServices,
                // e.g. the third one gets 3.
                services.add(Robolectric.buildService(c, i).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Destroys the services started here and stops their servers as the process's end would, so that the next
     * launch starts them again; waits (at most 5 s) until they have released their ports.
     */
    public static void stopServices() {
        // Destroyed before the servers are stopped, so no service outlives its server.
        for (ServiceController<? extends Service> s : services) s.destroy();
        services.clear();
        LocalProxyService.stopServer();
        SambaProxyService.stopServer();
        CastieLoader.sambaProxyIntent = CastieLoader.localProxyIntent = CastieLoader.routerIntent = CastieLoader.notificationIntent = null;
        // Five-second deadline in wall-clock time, because the servers stop on their own threads.
        long end = System.currentTimeMillis() + 5000;
        while ((LocalProxyService.getRunning() || SambaProxyService.getRunning()) && System.currentTimeMillis() < end) {
            // Lets whatever the servers post to the main thread while stopping run, so that their
            // running flags can drop.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, with the servers possibly still running.
                return;
            }
        }
    }

    /**
     * Idles the main looper every 50 ms, its clock running clockMs each time (0: only what is due), until c
     * holds or the tries run out, then asserts c. Servers, tasks and the device run on other threads.
     */
    public static void await(BooleanSupplier c, int tries, long clockMs) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds costs no
        // idling; with 0 tries only the final check runs.
        for (int i = 0; i < tries && !c.getAsBoolean(); i++) {
            // Advancing the clock lets delayed posts fall due; 0 only runs what is already due.
            if (clockMs > 0) ShadowLooper.idleMainLooper(clockMs, TimeUnit.MILLISECONDS); else ShadowLooper.idleMainLooper();
            // Real time for the other threads, which the looper clock does not move.
            Thread.sleep(50);
        }
        // One more pass so work posted after the last check has run before the assertion.
        ShadowLooper.idleMainLooper();
        assertTrue(c.getAsBoolean());
    }

    /**
     * Runs r with each AsyncTask's background part on its own thread, execute() returning once that has ended:
     * what the task handed to the main thread is then still queued there.
     */
    public static void joined(Runnable r) {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread t = new Thread(task);
            t.start();
            try {
                // The caller blocks here; onPostExecute is only posted, and runs once the main
                // looper is idled.
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            r.run();
        } finally {
            // In finally, so a failing r does not leave every later test's tasks on joined
            // threads.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** The titles the media library lists now. */
    public static List<String> titles(MediaFragment mf) {
        List<String> t = new ArrayList<String>();
        // Copied first, so the loop walks a snapshot of a list that background work may change.
        for (MediaObject m : new ArrayList<MediaObject>(mf.mediaObjects)) t.add(m.getTitle());
        return t;
    }
}
