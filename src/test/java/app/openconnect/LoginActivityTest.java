package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Replaced in loginReportsNetworkAndResponseErrors, so tearDown stops whichever server is
     * current.
     */
    private SignInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, so each test's URL can differ.
        server = new SignInServer(Collections.singletonMap("alice", "secret"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Points the Firestore replacement at a file holding the given JSON, and starts the launcher screen. */
    private LoginActivity start(String firestoreJson) throws Exception {
        File file = File.createTempFile("firestore", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), firestoreJson.getBytes());
        System.setProperty(FirebaseFirestore.DATA_FILE, file.getPath());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The document listener is posted to the main looper, and idling runs it, so the saved URL
        // and its toast exist when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String domains(String... urls) {
        // For example, domains("a", "b") gives {"domains": {"active_domains": {"domain": ["a",
        // "b"]}}}, the collection, document and field from which start saves a URL.
        return "{\"domains\": {\"active_domains\": {\"domain\": [\"" + String.join("\", \"", urls) + "\"]}}}";
    }

    /** Types the user id and password, clicks Login and waits for the dialog or the next screen. */
    private String login(LoginActivity activity, String user, String password) throws Exception {
        // Clears dialogs left by an earlier login on the same activity, so the loop below waits
        // for a new one.
        ShadowAlertDialog.reset();
        ((EditText) activity.findViewById(R.id.userText)).setText(user);
        ((EditText) activity.findViewById(R.id.passText)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        // Waits up to 200 rounds of 50 ms, about 10 s, and idles the main looper each round so
        // that work posted back from the request runs. It stops at the first dialog or once the
        // activity finishes.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means no dialog appeared, as on a successful login.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        LoginActivity activity = start("{}");
        assertEquals("Version 1.5", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void startSavesOneOfTheActiveServers() throws Exception {
        start(domains("http://127.0.0.1:1/a", "http://127.0.0.1:1/b"));
        // Either URL passes, so the test does not depend on which active server is picked.
        assertTrue(Arrays.asList("http://127.0.0.1:1/a", "http://127.0.0.1:1/b").contains(prefs.getString("SERVER_URL", "")));
        assertEquals("Server Url updated successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutAServerUrlToastsWhy() throws Exception {
        // An unparsable file makes the listener get an error, which toasts the failure.
        start("not json");
        assertEquals("Server url update Failed.", ShadowToast.getTextOfLatestToast());
        // The collection exists but the active_domains document does not.
        start("{\"domains\": {}}");
        assertEquals("Does not exist any active Server.", ShadowToast.getTextOfLatestToast());
        // A URL made of a single blank is refused too, and across all three starts nothing is
        // saved.
        start(domains(" "));
        assertEquals("Server url update Failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("SERVER_URL", ""));
    }

    @Test
    public void loginOpensMainActivity() throws Exception {
        LoginActivity activity = start(domains(server.url()));
        // No dialog is shown; instead the screen finishes and starts MainActivity.
        assertEquals(null, login(activity, "alice", "secret"));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false));
        // The server echoes the user id in its data object, and the saved JSON must carry it.
        assertEquals("alice", new JSONObject(prefs.getString("DATA_JSON", "")).getString("username"));
    }

    @Test
    public void loginFailuresShowTheirDialog() throws Exception {
        // With no domains, no server URL is saved, and login reports that.
        assertEquals("Getting Server Url Failed. Please try again later.", login(start("{}"), "alice", "secret"));
        LoginActivity activity = start(domains(server.url()));
        // A blank user id is refused, and the same activity then takes the next attempt.
        assertEquals("Please enter valid User Id.", login(activity, " ", "secret"));
        assertEquals("Invalid User Id or Password.", login(activity, "alice", "wrong"));
        assertEquals(false, prefs.getBoolean("IS_LOGGED_IN", false));
    }

    @Test
    public void loginReportsNetworkAndResponseErrors() throws Exception {
        String url = server.url();
        // Once stopped, nothing listens at the saved URL, so the request cannot connect. Only the
        // prefix is checked because details may follow.
        server.stop();
        assertTrue(login(start(domains(url)), "alice", "secret").startsWith("Network error. Please try again. "));
        server = new SignInServer(Collections.<String, String>emptyMap());
        // Replacing PATH with "/" sends the request to a path with no handler, so the reply is not
        // in the login format.
        assertEquals("Response error. Please try again.", login(start(domains(server.url().replace(SignInServer.PATH, "/"))), "alice", "secret"));
    }

    @Test
    public void resumeShowsTheSavedUserId() throws Exception {
        // Saved before the screen starts, so the resumed screen fills the user id field from it.
        prefs.edit().putString("USER_EMAIL", "alice").apply();
        assertEquals("alice", ((EditText) start("{}").findViewById(R.id.userText)).getText().toString());
    }
}
