/*
 * Acts as a simulated device for Robolectric tests. It keeps a stack of activity controllers with
 * the front screen at the head, one controller per service class, and a text log of events. The
 * constructor swaps in media decoding, ID3 tag reading, mounted storage and service binders, so a
 * Host must be built before launch. Each user action works on the front activity and then calls
 * settle. settle runs the main looper, started services and background threads for a while, then
 * starts any activity the app requested, and start itself settles again, so chains of screens
 * resolve. screen() returns the pending log, which it clears, plus a line-per-item description of
 * the front screen and its open dialog.
 */
package com.mivorio.dev316020.app332983;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands for the device: starts the manifest's launcher, carries out a user's actions on the
 * screen in front, starts what the app asks Android to start, and tells what the screen shows.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Head is the front screen: push adds on top, and peek and pop take from the top.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Collects events such as started intents, missing items and context menu titles until
     * screen() reports and clears them.
     */
    final StringBuilder log = new StringBuilder();
    /** One instance a service class, as Android keeps. */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each delivered start, so the first onStartCommand gets 1.
     */
    private int startId;

    Host() {
        // The list is static and outlives a Host, so entries from an earlier test are dropped
        // here.
        BoundServiceContextImpl.bound.clear();
        // The device's decoder reads the tags of a file MediaMetadataRetriever opens by descriptor.
        DataSource.setFileDescriptorTransform(Host::readTags);
        // The device's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's decoder: a URL whose server sends no length is a live stream that never
        // ends; any other source (asset, file, downloadable URL) plays TRACK_MILLIS, a fixed
        // plausible length rather than the file's own. A file that is not there fails in
        // setDataSource, and a URL that no server answers with 200 fails while it prepares.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
        // decode is called for every data source a player is given. created lets it find that
        // player again to post an error.
        ShadowMediaPlayer.setMediaInfoProvider(Host::decode);
        // AudioService binds AudioCacheService by its plain intent: that service's own binder answers.
        try {
            // The service is made through service(), so intents later started at it reach the same
            // instance whose binder is registered here.
            Class<? extends Service> cache = Class.forName(getClass().getPackage().getName() + ".AudioCacheService").asSubclass(Service.class);
            Intent bind = new Intent(app, cache);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cache), service(cache).onBind(bind));
        } catch (ClassNotFoundException e) {
            // not in the build yet
        }
        // The screens bind AudioService alone: its own binder answers their bindService calls.
        try {
            Class<? extends Service> audio = Class.forName(getClass().getPackage().getName() + ".AudioService").asSubclass(Service.class);
            Service service = service(audio);
            // Registered by component name rather than by intent, so any bind naming AudioService
            // gets this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, audio), service.onBind(new Intent(app, audio)));
        } catch (ClassNotFoundException e) {
            // not in the build yet
        }
    }

    /**
     * Reported duration for every source except a URL whose server sends no length.
     */
    static final int TRACK_MILLIS = 3000;
    /**
     * Delay before a player finishes preparing.
     */
    static final int PREPARE_MILLIS = 100;

    /** The player whose data source is being set: the app sets it right after creating the player. */
    private static ShadowMediaPlayer created;

    /** Opens a data source as a device's decoder would: asks a URL's server whether it sends a length. */
    static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        // DataSource keeps its source string in a private field, read here by reflection.
        String name;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            name = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            // Reached only if that field is absent, which fails the test at once.
            throw new AssertionError(e);
        }
        // An absolute path to a missing file throws here, so the app sees the failure in
        // setDataSource.
        if (name.startsWith("/") && !new File(name).exists()) {
            throw new UncheckedIOException(new FileNotFoundException(name));
        }
        // Assets, existing files and anything else not starting with "http" play the fixed length
        // with no network access.
        if (!name.startsWith("http")) {
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
            try {
                if (connection.getResponseCode() == 200) {
                    // getContentLengthLong returns -1 when the response carries no length header,
                    // and such a stream reports Integer.MAX_VALUE as its duration. Any other 200
                    // response gets TRACK_MILLIS.
                    return new ShadowMediaPlayer.MediaInfo(connection.getContentLengthLong() < 0 ? Integer.MAX_VALUE : TRACK_MILLIS, PREPARE_MILLIS);
                }
            } finally {
                // Runs on both the 200 and the non-200 path, so no connection is left open.
                connection.disconnect();
            }
        } catch (IOException e) {
            // fails as below
        }
        // Captured now because the static field may point to another player by the time the posted
        // task runs.
        ShadowMediaPlayer player = created;
        // Posted rather than called, so the error reaches the app only after preparing has begun.
        // It is dropped if the player has left PREPARING by then.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (player.getState() == ShadowMediaPlayer.State.PREPARING) {
                player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        });
        // Reached for any non-200 answer or connection failure, with the I/O error already posted
        // above.
        return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, -1);
    }

    /** ID3v2.3 text frames (as lame writes them) that MediaMetadataRetriever reports, by key. */
    private static final Map<String, Integer> TAGS = Map.of("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
    /**
     * Indexed by a text frame's leading encoding byte: 0 ISO-8859-1, 1 UTF-16 with byte order
     * mark, 2 UTF-16BE, 3 UTF-8.
     */
    private static final List<Charset> ENCODINGS = List.of(StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8);

    /** Reads the ID3v2 tag at offset of the file and hands its text frames to the retriever's shadow. */
    static String readTags(FileDescriptor fd, long offset) {
        // Names this descriptor and offset, both for the metadata stored below and for the
        // retriever's lookup. It is returned even when there are no tags.
        String key = fd.toString() + offset;
        // Not closed: the descriptor stays the app's.
        FileChannel file = new FileInputStream(fd).getChannel();
        try {
            ByteBuffer head = ByteBuffer.allocate(10);
            file.read(head, offset);
            byte[] h = head.array();
            // The 10-byte ID3v2 header starts with "ID3". Anything else yields the key with no
            // metadata.
            if (h[0] != 'I' || h[1] != 'D' || h[2] != '3') {
                return key;
            }
            // The tag size is synchsafe: 7 bits from each of bytes 6 to 9. Bytes 0, 0, 2, 1 give 2
            // << 7 | 1 = 257 bytes, not counting the header.
            ByteBuffer tag = ByteBuffer.allocate((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
            file.read(tag, offset + 10);
            // Limits reading to the bytes actually read, which matters if the file ends before the
            // declared size.
            tag.flip();
            // Each frame needs a 10-byte header: 4-byte id, 4-byte size and 2 flag bytes.
            while (tag.remaining() > 10) {
                byte[] id = new byte[4];
                tag.get(id);
                // In ID3v2.3 a frame size is a plain big-endian int, not synchsafe.
                int size = tag.getInt();
                tag.getShort();
                // A zero id marks padding. A size below 1 or past the tag's end cannot be a frame,
                // so reading stops.
                if (id[0] == 0 || size < 1 || size > tag.remaining()) {
                    break;
                }
                byte[] data = new byte[size];
                tag.get(data);
                Integer field = TAGS.get(new String(id, StandardCharsets.ISO_8859_1));
                // size is at least 1 here, so data[0], the encoding byte, exists. Unknown
                // encodings are skipped.
                if (field != null && data[0] < ENCODINGS.size()) {
                    // NULs are dropped, such as terminators and separators between values.
                    String text = new String(data, 1, size - 1, ENCODINGS.get(data[0])).replace("\0", "");
                    ShadowMediaMetadataRetriever.addMetadata(key, field, text);
                }
            }
        } catch (IOException e) {
            // no tags to read
        }
        return key;
    }

    /**
     * Keeps apart the services bound and the services started, as Android does. Registered in
     * robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class BoundServiceContextImpl extends ShadowContextImpl {
        /** Robolectric lists a bound service's intent among the started ones; Android starts nothing. */
        static final List<Intent.FilterComparison> bound = new ArrayList<>();

        /**
         * Records the intent so runStartedServices can skip the one start entry Robolectric also
         * queues for this bind. FilterComparison matches on action, data, type, class and
         * categories, not extras.
         */
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            bound.add(new Intent.FilterComparison(intent));
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Android prepares a managed dialog each time it is shown, removes it by dismissing it, and
     * keeps it over a recreation; Robolectric's stand-ins for these calls do none of it. Registered
     * in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogActivity extends ShadowActivity {
        @RealObject
        Activity activity;

        @Implementation
        @Override
        protected void showDialog(int id) {
            // The reflector's @Direct call runs Activity's own method rather than the shadow's, so
            // Android's managed-dialog logic runs.
            reflector(ManagedDialogs.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }
    }

    /**
     * Each method reaches the real Activity method of the same signature.
     */
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /** The one instance of a service class, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        // Only create() runs here. Start intents reach the service later through onStartCommand in
        // runStartedServices.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /** Delivers the intents the app started services with, and lets IntentServices finish them. */
    boolean runStartedServices() {
        // True if any intent was dequeued, including one skipped as a bind.
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            // Removes a single matching entry, so a later real start with an equal intent is still
            // delivered.
            if (BoundServiceContextImpl.bound.remove(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                // Flags are 0, and each start gets the next startId.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper. Idling that looper runs
                    // onHandleIntent before this call returns.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                // Logged instead of thrown, so the test can see the missing service class in
                // screen().
                log.append("not in the build: ").append(e.getMessage()).append('\n');
            }
            // Runs what the service posted back to the main thread before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /** Runs the main looper, the started services and the app's background work until done or time is up. */
    boolean waitFor(BooleanSupplier done, long millis) {
        // Uses the wall clock, not the shadow clock. The loop always runs at least once.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Real sleeps give background threads time to post results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets a span of the device's clock pass (MediaPlayer's progress, the screens' timers). */
    void pass(long millis) {
        // Advances the shadow clock in 100 ms steps, rounding up: 250 gives steps at 0, 100 and
        // 200, so 300 ms pass.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
        }
        settle();
    }

    Activity current() {
        // Null once back has emptied the stack.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    Activity launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(main);
    }

    Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Only applies if an instance of the class is on the stack. From A, B, C with C on
            // top, starting B pops and destroys C and B, leaving A under the new B.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> c.get().getClass() == cls)) {
                // The activity and all above it finish; a new one takes its place.
                ActivityController<? extends Activity> top;
                do {
                    top = stack.pop();
                    top.pause().stop().destroy();
                } while (top.get().getClass() != cls);
            }
            if (!stack.isEmpty()) {
                // The screen behind is only paused and stopped, so back can restart and resume it.
                stack.peek().pause().stop();
            }
            // setup takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.push(controller);
            // May start further activities, recursing through start.
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            log.append("not in the build: ").append(e.getMessage()).append('\n');
            return current();
        }
    }

    /** Lets the main looper run, and starts the activities the app asked for. */
    void settle() {
        // Background work (tasks, sockets, IntentServices) gets a moment to report back.
        waitFor(() -> false, 300);
        Activity activity = current();
        // The activity's own queue is checked before the application's.
        Intent next = activity == null ? null : shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            log.append("started activity ").append(next.getComponent().getShortClassName()).append('\n');
            // start settles in turn, so a chain of started screens all come up before this
            // returns.
            start(next);
        } else if (next != null) {
            // Intents without a component, such as a share, are only logged, never resolved.
            log.append("started intent ").append(next.getAction()).append(' ').append(next.getDataString());
            if (next.hasExtra(Intent.EXTRA_TEXT)) {
                log.append(" text ").append(next.getStringExtra(Intent.EXTRA_TEXT));
            }
            log.append('\n');
        }
    }

    /** Picks an item of the options menu, as the window does when the user taps it. */
    void menu(String idName) {
        Activity activity = current();
        // "home" is not a resource id of the app, so it maps to android.R.id.home.
        int id = idName.equals("home") ? android.R.id.home : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // A fresh menu is built each call, so items reflect what the activity creates and prepares
        // right now.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Lets the activity hide or disable items before the visibility and enabled checks below.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // The home item is not part of the built menu, so a RoboMenuItem carrying its id is handed
        // to the activity.
        MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : find(menu, id);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            log.append("no menu item ").append(idName).append('\n');
            return;
        }
        // Picking a submenu's parent only logs it. Its items are picked by their own id, which
        // find reaches.
        if (item.hasSubMenu()) {
            log.append("submenu ").append(item.getTitle()).append('\n');
            return;
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    /**
     * Depth-first: an item is checked before the items of its submenu.
     */
    private static MenuItem find(Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                return item;
            }
            MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Picks entry n of the action bar's drop-down list. */
    void nav(int n) {
        // The first Spinner in the window's view tree, searched depth-first.
        Spinner spinner = find(current().getWindow().getDecorView(), Spinner.class);
        spinner.setSelection(n);
        settle();
    }

    /** Whether the dialog is showing over this activity's window. */
    private static boolean openOn(Dialog dialog, Activity activity) {
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        Context context = dialog.getContext();
        // A dialog's context may be a wrapper around the activity, so wrappers are peeled until
        // the activity or a non-wrapper is reached.
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    /** Taps row n of the list in the open dialog. */
    void choose(int n) {
        // Uses the latest dialog without checking that it is still showing.
        AdapterView<?> list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
        // Lets the list lay out its rows before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        // Child index is the position minus the first visible position. With first visible 3, n =
        // 5 is child 2.
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        settle();
    }

    /** Taps the n-th view of the screen that reacts to a tap, other than lists (a link, a button). */
    void click(int n) {
        List<View> views = new ArrayList<>();
        // Order is depth-first from the content view. Hidden subtrees and every list, with its
        // rows, are left out.
        clickables(current().findViewById(android.R.id.content), views);
        views.get(n).performClick();
        settle();
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, even children that are visible
     * themselves.
     */
    private static void clickables(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE || view instanceof AdapterView) {
            return;
        }
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clickables(group.getChildAt(i), out);
            }
        }
    }

    /** Taps the view of that id on the screen in front (a control button). */
    void press(String idName) {
        View view = current().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        // isShown also requires every ancestor to be visible.
        if (view == null || !view.isShown()) {
            log.append("no visible view ").append(idName).append('\n');
            return;
        }
        view.performClick();
        settle();
    }

    /**
     * Long-presses row n of the list: the screen builds its context menu, as Android's would for
     * that row; item k (from 0) is picked, or with k < 0 the items are only listed.
     */
    void context(int n, int k) {
        Activity activity = current();
        AdapterView<?> list = find(activity.findViewById(android.R.id.content), AdapterView.class);
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The same row info is set on the builder, for items' getMenuInfo, and passed to
        // onCreateContextMenu.
        menu.setCurrentMenuInfo(new AdapterView.AdapterContextMenuInfo(row, n, list.getItemIdAtPosition(n)));
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, n, list.getItemIdAtPosition(n)));
        for (int i = 0; i < menu.size(); i++) {
            log.append("context item ").append(i).append(' ').append(menu.getItem(i).getTitle()).append('\n');
        }
        // With k out of range, including negative, the items are only logged.
        if (k >= 0 && k < menu.size()) {
            activity.onContextItemSelected(menu.getItem(k));
            settle();
        }
    }

    /** Taps a button of the open dialog: positive, negative or neutral. */
    void dialog(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any word other than "negative" or "neutral" picks the positive button.
        int button = which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                : which.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
        // Logs instead of tapping when the latest dialog is closed, belongs to another screen, or
        // is not an AlertDialog.
        if (!openOn(dialog, current()) || !(dialog instanceof AlertDialog)) {
            log.append("no dialog\n");
            return;
        }
        ((AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    /** Turns the device: the screen in front is destroyed and made anew from its saved state. */
    void rotate() {
        boolean landscape = app.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The "+" adds the orientation to the current qualifiers, flipping portrait and landscape.
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        // recreate keeps the saved instance state, and managed dialogs are kept over it by
        // ManagedDialogActivity.
        stack.peek().recreate();
        settle();
    }

    void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (openOn(dialog, current())) {
            // Back closes the open dialog first.
            dialog.cancel();
            settle();
            return;
        }
        // The front screen is destroyed. The one below, stopped by start, is restarted and
        // resumed.
        ActivityController<? extends Activity> top = stack.pop();
        top.pause().stop().destroy();
        if (!stack.isEmpty()) {
            stack.peek().restart().resume();
        }
        settle();
    }

    /** Taps row n of the first list on the screen. */
    void tapRow(int n) {
        AdapterView<?> list = find(current().findViewById(android.R.id.content), AdapterView.class);
        // Lets the list lay out its rows before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        settle();
    }

    /**
     * Checks the view itself, then its children depth-first. Returns null when nothing matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen in front shows, one line a thing. */
    String screen() {
        // The log comes first and is cleared, so each event is reported by exactly one call.
        StringBuilder out = new StringBuilder(log);
        log.setLength(0);
        Activity activity = current();
        out.append("screen ").append(activity.getClass().getSimpleName()).append('\n');
        out.append("title ").append(activity.getTitle()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is described only when it is showing over the front screen.
        if (openOn(dialog, activity)) {
            out.append("dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        // Reports the latest toast Robolectric recorded, even if an earlier call already reported
        // it.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /**
     * Lists are summarised as rows and their children are not described otherwise. Text needs an
     * id and non-empty text, and an image counts as a button only with an id and a click listener.
     */
    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Row numbers are adapter positions, offset by the first visible position.
                out.append("row ").append(list.getFirstVisiblePosition() + i).append(':');
                texts(list.getChildAt(i), out);
                out.append('\n');
            }
            return;
        }
        if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).getText().length() > 0) {
            out.append(name(view)).append(' ').append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getId() != View.NO_ID && view.hasOnClickListeners()) {
            out.append("button ").append(name(view)).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof SeekBar) {
            out.append("seekbar ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append('\n');
        } else if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            out.append("progress spinner\n");
        }
        // Children are still described after a matching view, so a labelled container also lists
        // its contents.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Unlike describe, collects every non-empty text in the row, with or without an id.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private String name(View view) {
        try {
            // Generated ids have no entry name, so the lookup throws and the numeric id is used.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    void savePng(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        // Each side is at least 1 pixel, since a bitmap cannot be created with a zero width or
        // height before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
