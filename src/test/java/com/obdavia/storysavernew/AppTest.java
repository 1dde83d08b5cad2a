/*
 * Robolectric tests that drive the app's activities against InstaStub, a local HTTP server whose
 * URL goes into the instagram.url property so that every InstaAction request reaches it. The
 * helpers log in through MainActivity's form, cut the network, and poll with await. Polling idles
 * the main looper because the AsyncTasks work on background threads and post their results there.
 * The expected accounts, names, passwords and file contents are whatever InstaStub reads from
 * stubs/instagram.txt.
 */
package com.obdavia.storysavernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavia.storysavernew.Model.StoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.InstaStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Set in a static initializer so the property exists before any test builds an activity. Port
     * 0 lets the system choose a free port, which url() reads back.
     */
    static final InstaStub STUB = startStub();

    static InstaStub startStub() {
        try {
            InstaStub stub = new InstaStub(0);
            System.setProperty("instagram.url", stub.url());
            return stub;
        } catch (Exception e) {
            // Needed because a field initializer cannot throw checked exceptions; a failure here
            // makes the class fail to load.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the call answers something other than null or false. */
    static <T> T await(Callable<T> call) throws Exception {
        // 500 rounds of 20 ms give about ten seconds. The looper is idled before each check so
        // that posted onPostExecute work has run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = call.call();
            // Boolean.FALSE also counts as not yet, so a Callable returning Boolean can be used to
            // wait for true.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted(final Activity activity) throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                // getNextStartedActivity removes the intent it returns, so each call sees the next
                // started activity, or null.
                return shadowOf(activity).getNextStartedActivity();
            }
        });
    }

    static String snackbar(final Activity activity) throws Exception {
        return await(new Callable<String>() {
            public String call() {
                // The design library's Snackbar text view; it is null until a snackbar has been
                // shown.
                TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
                return text == null ? null : text.getText().toString();
            }
        });
    }

    static MainActivity login(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.username.setText(user);
        main.password.setText(password);
        // This only clicks; the login itself finishes asynchronously, so callers wait with
        // nextStarted or snackbar.
        main.findViewById(R.id.login).performClick();
        return main;
    }

    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes BuildC.isNetworkConnected return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void loginSavesSessionAndStartUpThenOpensStoryList() throws Exception {
        MainActivity main = login("ana", "pass1");
        assertEquals(ALLStoryActivoty.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("ana", main.getSharedPreferences("prefs", 0).getString("username", null));
        assertEquals(InstaAction.getSessionid(), main.getSharedPreferences("instaSave", 0).getString("sessionId", null));

        // Clearing the cookies shows that the splash screen gets back to the story list from what
        // the login stored under instaSave, not from InstaAction's fields.
        InstaAction.setCookies(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ALLStoryActivoty.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(1, splash.getSharedPreferences("instaSave", 0).getInt("u", 0));
    }

    @Test
    public void startUpWithoutSessionOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Preferences start empty in each Robolectric test, so nothing stored leads to the login
        // screen.
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void startUpOfflineOnlyShowsSpinner() throws Exception {
        offline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A fixed 2.5 s wait, after which the splash dialog must still be showing and no activity
        // must have been started.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginRefusals() throws Exception {
        // "ana"/"wrong" names an existing account, so login gives "false"; "nobody" gets user
        // false from the server, so login gives "".
        assertTrue(snackbar(login("ana", "wrong")).startsWith("Incorrect Username OR Password"));
        assertEquals("User not found", snackbar(login("nobody", "pass1")));
    }

    @Test
    public void loginFormChecks() throws Exception {
        MainActivity main = login("", "");
        assertEquals("Enter Username!", main.username.getError().toString());
        // With both fields empty, only the name field shows an error, so the password is checked
        // only after a name is present.
        assertNull(main.password.getError());
        main = login("ana", "");
        assertEquals("Enter Password!", main.password.getError().toString());
        offline();
        main = login("ana", "pass1");
        // Offline, the form shows R.string.Internet and starts nothing, so the network check comes
        // before any request.
        assertEquals(main.getString(R.string.Internet), snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOpensResetPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.forgetpassword.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().contains("/accounts/password/reset/"));
    }

    static ListView storyList() throws Exception {
        // Logging in first leaves ana's session in InstaAction. The list activity is then built
        // directly, and await waits for LoadStories to fill it.
        nextStarted(login("ana", "pass1"));
        final ALLStoryActivoty list = Robolectric.buildActivity(ALLStoryActivoty.class).setup().get();
        return await(new Callable<ListView>() {
            public ListView call() {
                ListView view = (ListView) list.findViewById(R.id.list);
                // A count of 0 means the tray has not arrived yet; a load that fails stays at 0
                // and ends in the timeout.
                return view.getCount() > 0 ? view : null;
            }
        });
    }

    static String row(ListView list, int position, int id) {
        // A new row is built with no convertView, so the result does not depend on what the
        // ListView has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storyListShowsFollowedAccountsWithStory() throws Exception {
        ListView list = storyList();
        // The server lists ana's followed accounts that have stories, in the order of ana's follow
        // list, leaving out those without stories.
        assertEquals(3, list.getCount());
        assertEquals(Arrays.asList("ben", "cleo", "dan"),
                Arrays.asList(row(list, 0, R.id.username), row(list, 1, R.id.username), row(list, 2, R.id.username)));
        assertEquals("Ben Okafor", row(list, 0, R.id.fullname));
    }

    @Test
    public void adapterSearchNarrowsUserNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        HashMap<String, String> data = new HashMap<>();
        List<StoryModel> models = new java.util.ArrayList<>();
        for (String name : Arrays.asList("ben", "Benny", "cleo")) {
            data.put(name, name);
            models.add(new StoryModel(name, name, name, null));
        }
        ListAdapter adapter = new ListAdapter(activity, models);
        // Three names go in, and the model ids equal the names.
        adapter.refresh(data);
        // "en" keeps ben and Benny, which shows a substring match. Sorting is needed because the
        // adapter's order is not fixed, and "Benny" sorts first since 'B' comes before 'b'.
        adapter.filter("en");
        Collections.sort(adapter.username);
        assertEquals(Arrays.asList("Benny", "ben"), adapter.username);
        assertEquals(2, adapter.getCount());
        // "ben" drops Benny, so the match is case-sensitive.
        adapter.filter("ben");
        assertEquals(Collections.singletonList("ben"), adapter.username);
        assertEquals("ben", ((TextView) adapter.getView(0, null, null).findViewById(R.id.username)).getText().toString());
        // An empty filter brings all three names back.
        adapter.filter("");
        assertEquals(3, adapter.username.size());
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void tapSavesStoriesWithNotifications() throws Exception {
        final ListView list = storyList();
        final File folder = new File(Environment.getExternalStorageDirectory() + Constants.SAVE_FOLDER_NAME);
        Activity activity = (Activity) list.getContext();
        // The permission is not granted yet, so the tap only asks for it, and the missing folder
        // confirms that nothing was written.
        list.performItemClick(null, 0, 0);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(folder.exists());

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taps dan (row 2), then ben (row 0). dan's download must fail, which cancels its
        // notification and creates no file, leaving exactly ben's two notifications.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 0, 0);
        List<Notification> done = await(new Callable<List<Notification>>() {
            public List<Notification> call() {
                List<Notification> all = shadowOf(manager).getAllNotifications();
                for (Notification n : all) {
                    // Waits until every remaining notification says Download Completed and there
                    // are exactly two of them.
                    if (!"Download Completed".equals(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT))) return null;
                }
                return all.size() == 2 ? all : null;
            }
        });
        // Each file holds the text given for it in instagram.txt.
        assertEquals("sunrise-over-the-bay", new String(Files.readAllBytes(new File(folder, "ben-1.jpg").toPath())));
        assertEquals("waves-at-dusk", new String(Files.readAllBytes(new File(folder, "ben-2.mp4").toPath())));
        assertFalse(new File(folder, "dan-1.jpg").exists());
        // The saved Intent is the ACTION_VIEW intent built in download; notification order is not
        // fixed, so either of ben's files is accepted.
        Intent view = shadowOf(done.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(Arrays.asList(Uri.fromFile(new File(folder, "ben-1.jpg")), Uri.fromFile(new File(folder, "ben-2.mp4")))
                .contains(view.getData()));
    }
}
