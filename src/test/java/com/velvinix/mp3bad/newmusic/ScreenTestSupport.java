/*
 * Gives the screen tests one object that opens an audio screen from the home list and pumps the
 * main looper and the services the screen starts until both are quiet. Tests then act on rows,
 * menus and dialogs and read texts back. Started intents are drained in settle() and passed to
 * run(), which skips bind requests and hands the rest to the shared player and cache or to a fresh
 * IntentService. Every helper that can start work ends by calling settle(). A local HTTP server
 * and saveList() prepare remote pages and saved playlist files for a screen to read.
 */
package com.velvinix.mp3bad.newmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * An audio screen as the app joins it: opened from the home screen, bound to a real AudioService and AudioCacheService,
 * and the services it starts run in place (player and cache by onStartCommand, the others by onHandleIntent), except
 * SetRingtoneService, whose intents are only kept. Every track plays for 65 s.
 */
class ScreenTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    /**
     * Intents for SetRingtoneService in start order, kept for tests to inspect instead of being
     * run.
     */
    final List<Intent> ringtoneRequests = new ArrayList<>();
    /**
     * Set by open(); every helper that acts on the screen needs open() to have run first.
     */
    ActivityController<? extends Activity> screen;
    /**
     * Counts up across both services, so each onStartCommand call gets a new id.
     */
    private int startId;
    private HttpServer server;

    ScreenTestSupport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 65000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // background work runs when started, results on the looper
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String action : new String[] {"START", "PLAY"})
            bind(new Intent("com.velvinix.mp3bad.newmusic.audio.action." + action, null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service) {
        // Maps this exact intent to the service's binder, so a screen's bindService with an equal
        // intent connects to these instances rather than new ones.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Taps the home screen's entry {@code title} and opens the screen it starts. */
    <T extends Activity> T open(Class<T> screenClass, String title) {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        // Built from the started intent so the screen gets its extras; setup() runs create through
        // resume.
        ActivityController<T> opened = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
        screen = opened;
        settle();
        return opened.get();
    }

    /** Runs the looper and the started services until nothing more is started, then lays the screen out (480x800). */
    void settle() {
        // Each pass idles the looper and then takes the next started service; running it may post
        // more work or start more services, so the loop ends only when an idle leaves nothing
        // started.
        for (Intent intent; ; run(intent)) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) break;
        }
        View decor = screen.get().getWindow().getDecorView();
        // Laying out at 480×800 makes the RecyclerView create its row views, which row() needs.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Robolectric lists bindService intents with the started ones; the screens only bind with these two.
        if (intent.getAction() == null ? name.equals(AudioCacheService.class.getName()) : intent.getAction().endsWith("audio.action.START"))
            return;
        if (name.equals(SetRingtoneService.class.getName())) {
            ringtoneRequests.add(intent);
        } else if (name.equals(AudioService.class.getName())) {
            // These are the same instances the screen is bound to, so started commands and bound
            // calls act on one player and one cache.
            player.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, ++startId);
        } else try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Any other service is treated as an IntentService: a new instance is built with the
            // intent and its protected onHandleIntent is called by reflection; a class that is not
            // an IntentService fails asSubclass with ClassCastException.
            handle.invoke(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles, lets {@code millis} of playback pass, and settles again. */
    void play(long millis) {
        settle();
        // Moves the looper's clock forward so delayed callbacks due within millis run; play(70000)
        // takes a track past its 65 s end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Leaves the screen and comes back to it (onStop, onRestart, onStart). */
    void leaveAndReturn() {
        // Each step runs in the order the system uses when the screen goes to the background and
        // comes back.
        screen.pause().stop().restart().resume();
        settle();
    }

    /** Picks the context menu entry {@code entry} of a row. */
    void choose(int position, String entry) {
        pick(position, entry);
        settle();
    }

    private void pick(int position, String entry) {
        // The long-press shows the dialog whose list is then clicked, so the entry must be in the
        // menu.
        int index = contextMenu(screen.get(), position).indexOf(entry);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    /** Asks for a row's track info and turns the screen before it arrives, while the list is read again; returns the info shown. */
    View turnWhileInfoLoads(int position) {
        pick(position, "Track info");
        // Recreated before settle(), so the info work started by pick() finishes only after the
        // new activity exists.
        screen.recreate();
        screen.get().showDialog(3);   // a device restores the progress dialog; Robolectric keeps no managed dialogs
        settle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Serves each {path, body} page on 127.0.0.1 until {@link #stopServer}; returns the server's address. */
    String serve(String[]... pages) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] page : pages)
            server.createContext(page[0], x -> {
                x.sendResponseHeaders(200, page[1].length());
                x.getResponseBody().write(page[1].getBytes());
                x.close();
            });
        server.start();
        // No path is included; callers append one of the page paths.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Saves, as its manager does, the list of tracks that {@code screenClass} loads, with its bundled folder. */
    void saveList(Class<? extends Activity> screenClass, String[] urls, String[] titles, String[] descriptions, String[] types) throws IOException {
        String name = screenClass.getSimpleName();
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(app).addTracks(urls, titles, descriptions, types);
        // For Audio498774 this gives "Audio498774/playlist_869205_647135_498774", and the file
        // below is "Audio498774_playlist.json", the same folder and file the manager test uses.
        list.path = name + "/playlist_869205_647135_" + name.substring("Audio".length());
        // Written through PlaylistLoader, the same save path a manager's file takes.
        new Playlist.PlaylistLoader(list.build()).save(app, name + "_playlist.json");
    }

    /** Picks an item of the screen's options menu. */
    void menu(int id) {
        // Runs the item's action as a tap would, with flags 0.
        options(screen.get()).performIdentifierAction(id, 0);
        settle();
    }

    static View row(Activity activity, int position) {
        // A holder exists only for rows laid out within the 800 px height that settle() gives.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row; returns the entries of the context menu it shows. */
    static List<String> contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        // Each item is taken through toString, so entries are compared as plain text.
        for (int i = 0; i < items.getCount(); i++) entries.add(items.getItemAtPosition(i).toString());
        return entries;
    }

    static Menu options(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Draws the screen into target/{@code name}.png (the test needs GraphicsMode NATIVE). */
    static void shot(Activity activity, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
