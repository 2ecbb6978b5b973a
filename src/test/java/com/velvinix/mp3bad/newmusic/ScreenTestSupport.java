package com.velvinix.mp3bad.newmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
 * Runs an audio screen as the app joins it: opened from the home screen, bound to a real AudioService and
 * AudioCacheService, and every service it starts run in place (the player and cache get onStartCommand, an
 * IntentService its onHandleIntent), except those listed in {@code kept} (SetRingtoneService and any named), whose intents
 * are only recorded.
 */
class ScreenTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    /** Intents for the services in {@code kept}, in the order started. */
    final List<Intent> keptIntents = new ArrayList<>();
    final List<String> kept = new ArrayList<>();
    private int startId;
    /** The last screen opened. */
    ActivityController<? extends Activity> controller;

    ScreenTestSupport(String... keptServices) {
        kept.add(SetRingtoneService.class.getName());
        for (String name : keptServices) kept.add(name);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // background work done when started; results on the looper
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String action : new String[] {"START", "PLAY"})
            bind(new Intent("com.velvinix.mp3bad.newmusic.audio.action." + action, null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Taps the home screen's row whose title is {@code title} and opens the screen it starts. */
    <T extends Activity> T open(Class<T> screen, String title) {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        ActivityController<T> opened = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        controller = opened;
        settle(opened.get());
        return opened.get();
    }

    /** Leaves the last screen opened and comes back to it (onStop, onRestart, onStart), then settles. */
    void leaveAndReturn() {
        controller.pause().stop().restart().resume();
        settle(controller.get());
    }

    /** Runs the main looper and the started services until nothing more is started, then lays the screen out. */
    void settle(Activity activity) {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) break;
            run(intent);
        }
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** Lets {@code millis} of playback time pass, then settles. */
    void play(Activity activity, long millis) {
        settle(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(activity);
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            if (intent.getAction() == null ? name.equals(AudioCacheService.class.getName()) : intent.getAction().endsWith("audio.action.START")) {
                // Robolectric lists bindService intents with the started ones: the screens bind with these and never start them.
            } else if (kept.contains(name)) {
                keptIntents.add(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                IntentService service = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row view for a list position (after settle). */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and returns its context menu's entries. */
    static List<String> contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItemAtPosition(i).toString());
        return titles;
    }

    /** Long-presses a row and picks the context menu entry {@code title}, then settles. */
    void choose(Activity activity, int position, String title) {
        int index = contextMenu(activity, position).indexOf(title);
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        settle(activity);
    }

    /** Picks an options menu item (from the screen's toolbar), then settles. */
    void menu(Activity activity, int id) {
        options(activity).performIdentifierAction(id, 0);
        settle(activity);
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

    /** Draws the laid-out screen into target/{@code name}.png (needs GraphicsMode NATIVE). */
    static void shot(Activity activity, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
