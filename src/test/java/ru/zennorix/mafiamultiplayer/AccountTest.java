/*
 * Robolectric tests of signing in: app start and its storage folder, a local nickname account,
 * Plus sign-in with a profile picture served by a local HTTP server, sign-out, and the start
 * screen's quit dialog. The tests check results through the "prefs" shared preferences,
 * AccountManager's account and the activities each screen asks to start. tearDown clears the Plus
 * person a test may set and resets the singletons, so each test begins with no account.
 */
package ru.zennorix.mafiamultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennorix.mafiamultiplayer.TestSupport.app;
import static ru.zennorix.mafiamultiplayer.TestSupport.next;
import static ru.zennorix.mafiamultiplayer.TestSupport.start;
import static ru.zennorix.mafiamultiplayer.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.UserInterface.LoginActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.StartActivity;

/** Start, local account, Google sign-in and sign-out, the start screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() throws Exception {
        // A person set by one test would otherwise still be signed in during the next one.
        Plus.setSignedInPerson(null);
        // Singletons such as AccountManager would otherwise carry one test's account into the
        // next.
        TestSupport.resetSingletons();
    }

    private SharedPreferences prefs() {
        // The preferences file the app writes nickname, email and account_type into, as the
        // assertions below read them.
        return app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherOpensSignInScreen() {
        File storage = new File(BossApplication.boss().getUserStoragePath());
        // The application's start creates the storage folder and the first log file before any
        // activity runs.
        assertTrue(storage.isDirectory());
        assertTrue(new File(storage, "mafiagame_log.0.txt").exists());

        // Launching through the package's launch intent checks that the launcher activity is the
        // sign-in screen; with no saved account, nothing is started onward.
        Activity login = TestSupport.startIntent(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.googleSignInLayout).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void localAccountReachesStartScreenWithItsName() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.localAccountSignIn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.localSignInLayout).getVisibility());
        EditText nickname = (EditText) login.findViewById(R.id.nickname);
        // With no saved nickname, the form starts with "Device".
        assertEquals("Device", nickname.getText().toString());

        // Back on the form returns to the Google form, and the activity stays
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.googleSignInLayout).getVisibility());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.localAccountSignIn).performClick();
        nickname.setText("Big Boss");
        login.findViewById(R.id.loginButton).performClick();
        // Logging in writes the nickname both to the preferences and to the current account.
        assertEquals("Big Boss", prefs().getString("nickname", null));
        assertEquals("Big Boss", AccountManager.getInstance().getAccount().getUserName());

        // next() starts the activity the sign-in screen asked for.
        Activity startScreen = next(login);
        assertTrue(startScreen instanceof StartActivity);
        assertEquals("Big Boss", ((TextView) startScreen.findViewById(R.id.userNameTv)).getText().toString());

        // the saved nickname pre-fills the form next time
        LoginActivity again = start(LoginActivity.class);
        assertEquals("Big Boss", ((EditText) again.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void signInWithoutPlayServicesShowsErrorAndKeepsButton() {
        LoginActivity login = start(LoginActivity.class);
        View signIn = login.findViewById(R.id.sign_in_button);
        signIn.performClick();
        // Idling the main looper runs the posted error toast; the button stays enabled so sign-in
        // can be tried again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("SERVICE_MISSING", ShadowToast.getTextOfLatestToast());
        assertTrue(signIn.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInWithoutAProfileClosesTheProgressDialog() {
        Plus.setSignedInPerson(new Person("Anna Smith", "anna@example.com", "http://127.0.0.1:1/photo?sz=50"));
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.sign_in_button).performClick();
        // the connection succeeds, then the person can't be loaded
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        Plus.setSignedInPerson(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleSignInSavesAccountWithPictureAndSignOutClearsIt() throws Exception {
        // An 8 by 8 red PNG serves as the profile picture bytes.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the handler lambda record the requested path.
        final String[] asked = new String[1];
        server.createContext("/photo", exchange -> {
            asked[0] = exchange.getRequestURI().toString();
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Plus.setSignedInPerson(new Person("Anna Smith", "anna@example.com",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/photo?sz=50"));
            LoginActivity login = start(LoginActivity.class);
            login.findViewById(R.id.sign_in_button).performClick();
            // The picture is fetched off the main thread, so the test waits until the next
            // activity is requested.
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        } finally {
            // Stopped in finally so the server never outlives a failed wait.
            server.stop(0);
        }
        assertEquals(StartActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The app rewrote the picture size from sz=50 to sz=400 before fetching.
        assertEquals("/photo?sz=400", asked[0]);
        assertEquals("Anna Smith", prefs().getString("nickname", null));
        assertEquals("anna@example.com", prefs().getString("email", null));
        // Account type "1" is what this kind of sign-in stores.
        assertEquals("1", prefs().getString("account_type", null));
        // The fetched picture is saved in the storage folder for later starts.
        assertTrue(new File(BossApplication.boss().getUserStoragePath(), "profile_picture.jpg").exists());

        // a restart with auto-login goes straight on to the start screen, which shows name and picture
        TestSupport.resetSingletons();
        BossApplication.boss().onCreate();
        LoginActivity restarted = start(LoginActivity.class);
        Activity startScreen = next(restarted);
        assertEquals("Anna Smith", ((TextView) startScreen.findViewById(R.id.userNameTv)).getText().toString());
        ImageView picture = (ImageView) startScreen.findViewById(R.id.userProfilePic);
        // The start screen loads the picture asynchronously, so the test waits for a bitmap
        // background.
        waitFor(() -> picture.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getBackground()).getBitmap() != null);

        // "change account" opens sign-in without auto-login; sign-out clears the account
        startScreen.findViewById(R.id.changeAccountBtn).performClick();
        Intent change = shadowOf(startScreen).getNextStartedActivity();
        // getBooleanExtra defaults to true here, so false shows the extra was set explicitly to
        // turn auto-login off.
        assertFalse(change.getBooleanExtra("need_login", true));
        LoginActivity login = (LoginActivity) TestSupport.startIntent(change);
        // With auto-login off, the sign-in screen stays instead of forwarding.
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.sign_out_button).performClick();
        // Sign-out removes the saved nickname and type and drops the account, then swaps which
        // button is enabled.
        assertFalse(prefs().contains("nickname"));
        assertFalse(prefs().contains("account_type"));
        assertNull(AccountManager.getInstance().getAccount());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(login.findViewById(R.id.sign_out_button).isEnabled());
    }

    @Test
    public void backOnStartScreenAsksToQuitAndCancelStays() {
        // A nickname is saved before the account is created, so the start screen has a user to
        // show.
        prefs().edit().putString("nickname", "Ivan").commit();
        AccountManager.getInstance().createAccount(new ru.zennorix.mafiamultiplayer.Account.Account());
        StartActivity startScreen = start(StartActivity.class);
        startScreen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button is the cancel choice; the dialog must close and the start screen
        // stay open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(startScreen.isFinishing());
    }
}
