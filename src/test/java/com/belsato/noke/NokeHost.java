package com.belsato.noke;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.belsato.noke.services.NewNokeBluetoothService;
import com.belsato.stubs.server.StubServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android on a user's phone for the app under Robolectric: Bluetooth on, the
 * permissions a user grants, the Bluetooth service bound as Android binds it, activities started,
 * stacked, finished and given their results, the looper and timers run, the server's pushes
 * delivered as Google Play services delivers them, and each screen printed.
 */
public class NokeHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public NewNokeBluetoothService service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Intent> startIntents = new HashMap<>();
    private final Map<String, Intent> externalResults = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    /** Real time given to the app's threads (network) per 100 ms of the app's clock: 100 keeps them in step. */
    public long realMillisPerTick = 5;
    private final PrintStream out;
    public final List<Class<?>> opened = new ArrayList<>();
    private String lastScreen = "";
    private Dialog lastDialog;
    private String lastToast;
    private Boolean bluetoothWasOn;

    private static int serverPort;

    /**
     * The server stand-in, on one port for the whole run (the app reads its URL once), with its state
     * emptied; returns the URL to give the app.
     */
    public static String server() throws java.io.IOException {
        StubServer.reset();
        StubServer.start(serverPort);
        serverPort = StubServer.port();
        return StubServer.baseUrl();
    }

    public NokeHost(PrintStream out) {
        this.out = out;
        // A new process: the app's session state starts empty
        AppController.locks.clear();
        AppController.loggedIn = false;
        AppController.rekeyEnabled = null;
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points the app at a server and sets up the phone. */
    public NokeHost phone(String apiUrl) {
        if (apiUrl != null) {
            System.setProperty("noke.api.url", apiUrl);
            System.setProperty("noke.storage.url", apiUrl + "pictures/");
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(NewNokeBluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NewNokeBluetoothService.class), service.onBind(null));
        return this;
    }

    /** The phone keeps this login, as the login screen saves it with "remember me". */
    public NokeHost savedLogin(String email, String password) {
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("Username", email)
                .putString("Password", password).putBoolean("AutoLogin", true).commit();
        return this;
    }

    /** Starts the launcher activity the manifest names. */
    public Activity launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(main);
        return settle();
    }

    /** What another program (camera, gallery) hands back for an intent with this action. */
    public void answerExternal(String action, Intent result) {
        externalResults.put(action, result);
    }

    /**
     * The gallery (a chooser) hands back a plain 300x200 picture from the phone's storage, and the
     * camera takes one into the file it is given.
     */
    public NokeHost galleryPicks() throws IOException {
        File picture = new File(app.getCacheDir(), "picked.png");
        picture(picture);
        answerExternal(Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picture)));
        answerExternal(MediaStore.ACTION_IMAGE_CAPTURE, new Intent());
        return this;
    }

    private static void picture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The phone's network provider reports a fix at this place to the apps that asked for its updates. */
    public NokeHost locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        return this;
    }

    /** The app ends as Android ends it: every screen closed, the newest first. */
    public void close() {
        closeDownTo(0);
        settle();
    }

    /** Closes screens from the newest until this many are left. */
    private void closeDownTo(int size) {
        while (stack.size() > size) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
    }

    /** The phone turns: Android saves the shown screen's state and builds the screen again from it. */
    public Activity turn() {
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        Intent startedWith = startIntents.remove(shown.get());
        shown.recreate();
        startIntents.put(shown.get(), startedWith);
        return settle();
    }

    /** The screen goes off (the shown screen paused and stopped) for this long, then on again. */
    public Activity screenOff(long millis) {
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        shown.pause().stop();
        run(millis);
        if (stack.contains(shown)) {
            shown.restart().resume();
        }
        return settle();
    }

    /** The user answers the shown screen's permission request, and Android hands the answers to it. */
    public NokeHost answerPermissions(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        try {
            Field asking = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            asking.setAccessible(true);
            asking.set(top(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app's looper and timers for the given simulated time, letting its threads work. */
    public Activity run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            tick();
        }
        return settle();
    }

    /** Runs until the condition holds, at most the given simulated time; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis; t += 100) {
            if (condition.getAsBoolean()) {
                settle();
                return true;
            }
            tick();
        }
        settle();
        return condition.getAsBoolean();
    }

    public boolean runUntilScreen(Class<? extends Activity> screen, long maxMillis) {
        return runUntil(() -> screen.isInstance(top()), maxMillis);
    }

    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(realMillisPerTick);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        handleActivities();
        deliverPushes();
        announceBluetooth();
    }

    /** Android tells the apps when the adapter has turned on or off. */
    private void announceBluetooth() {
        boolean on = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (bluetoothWasOn != null && on != bluetoothWasOn) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        }
        bluetoothWasOn = on;
    }

    /** The stand-in server's pushes for this phone's registration ids go to the app's GCM listener service. */
    private void deliverPushes() {
        for (String registrationId : GoogleCloudMessaging.registrations()) {
            for (String message : StubServer.takePushes(registrationId)) {
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", message);
                ServiceInfo listener = app.getPackageManager().resolveService(push, 0).serviceInfo;
                out.println("  (push: " + message + ")");
                startService(push.setComponent(new ComponentName(listener.packageName, listener.name)));
            }
        }
    }

    private Activity settle() {
        shadowOf(Looper.getMainLooper()).idle();
        handleActivities();
        if (top() != null) {
            frame(top().getWindow().getDecorView());
        }
        print();
        return top();
    }

    /** What a frame does before the screen is drawn: scrolling views move on (a ViewPager to the page chosen). */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void handleActivities() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finish(i);
            }
        }
    }

    /** Android creates a started service once, then hands it each start. */
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            Service running = services.get(name);
            if (running == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                running = cls == NewNokeBluetoothService.class ? service : Robolectric.buildService(cls, intent).create().get();
                services.put(name, running);
            }
            running.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app.getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName()) && !component.getClassName().startsWith("com.android.camera")) {
            external(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeDownTo(0);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < stack.size(); i++) {
                    if (cls.isInstance(stack.get(i).get())) {
                        closeDownTo(i);
                    }
                }
            }
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (stack.size() > 0 && !stack.get(stack.size() - 1).get().isFinishing()) {
                stack.get(stack.size() - 1).stop();
            }
            opened.add(cls);
            startIntents.put(controller.get(), intent);
            stack.add(controller);
            print();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another program: the camera or the gallery answers what the run said it answers; others are only shown. */
    private void external(Intent intent) {
        out.println("  (another program: " + intent.getAction() + ")");
        Intent result = externalResults.get(intent.getAction());
        Activity caller = top();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (result != null && caller != null) {
            try {
                if (output != null) {
                    picture(new File(output.getPath()));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, result);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity done = controller.get();
        boolean wasTop = index == stack.size();
        controller.pause();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            Intent startedWith = startIntents.get(done);
            if (shadowOf(below.get()).peekNextStartedActivityForResult() != null) {
                shadowOf(below.get()).receiveResult(startedWith, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            below.restart().resume();
        }
        controller.stop().destroy();
        startIntents.remove(done);
    }

    // ---- what a person sees ----

    private void print() {
        Activity top = top();
        if (top == null) {
            return;
        }
        String screen = describe(top);
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            out.println(screen);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            lastDialog = dialog;
            out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            out.println("  toast: " + toast);
        }
    }

    public static String describe(Activity activity) {
        return "[screen] " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\": "
                + texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog showing now ("" if none). */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    public static String texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return String.join(" | ", found);
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                found.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                found.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    // ---- what a person does ----

    /** The view with this id name in the showing dialog, or else in the top screen. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        int wanted = id;    // a ViewPager keeps the pages beside the shown one, with the same ids, off the screen
        View view = shown(top().getWindow().getDecorView(), v -> v.getId() == wanted && v.getGlobalVisibleRect(new Rect()));
        view = view != null ? view : top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + describe(top()));
        }
        return view;
    }

    /** The shown view whose text is this, in the showing dialog first. */
    public View findText(String text) {
        Predicate<View> hasText = v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing()) {
            found = shown(dialog.getWindow().getDecorView(), hasText);
        }
        if (found == null) {
            found = shown(top().getWindow().getDecorView(), hasText);
        }
        if (found == null) {
            throw new IllegalArgumentException("no \"" + text + "\" on " + describe(top()));
        }
        return found;
    }

    /** The first shown view under this one (itself included) that matches. */
    private static View shown(View view, Predicate<View> match) {
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public NokeHost type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        settle();
        return this;
    }

    public NokeHost click(String idName) {
        return tap(find(idName), idName);
    }

    /** A tap: a view that isn't enabled takes none, as on a phone. */
    private NokeHost tap(View view, String what) {
        if (!view.isEnabled()) {
            out.println("  (" + what + " isn't enabled)");
            return this;
        }
        view.performClick();
        settle();
        return this;
    }

    public NokeHost clickText(String text) {
        View view = findText(text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A list row: the list tells its listener which item was clicked
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return this;
            }
            view = (View) view.getParent();
        }
        return tap(view, text);
    }

    /** A long press on the list row that shows this text: the list's long-click listener, else its context menu. */
    public NokeHost hold(String text) {
        View row = findText(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        ((AdapterView<?>) row.getParent()).showContextMenuForChild(row);
        settle();
        return this;
    }

    /** A tap on the row at this position (1: the first) of a list, that choice of a spinner, or that tab's indicator. */
    public NokeHost row(String idName, int number) {
        int position = number - 1;
        View view = find(idName);
        if (view instanceof TabHost) {
            ((TabHost) view).setCurrentTab(position);   // what a tap on the tab's indicator does
            settle();
            return this;
        }
        AdapterView<?> list = (AdapterView<?>) view;
        if (list instanceof Spinner) {
            list.setSelection(position);
        } else {
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        }
        settle();
        return this;
    }

    /** A tap on the item of the popup menu that is showing, else of the action bar. */
    public NokeHost menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            popup.dismiss();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        } else {
            shadowOf(top()).clickMenuItem(id);
        }
        settle();
        return this;
    }

    /** A pull on a list's SwipeRefreshLayout: what the layout tells its listener when the user drags it down. */
    public NokeHost pull(View swipeLayout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeLayout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return this;
    }

    public NokeHost back() {
        top().onBackPressed();
        settle();
        return this;
    }
}
