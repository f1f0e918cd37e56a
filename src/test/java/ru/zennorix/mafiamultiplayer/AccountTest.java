package ru.zennorix.mafiamultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.UserInterface.LoginActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.StartActivity;

/** Jobs 1 to 4: start, local account, Google sign-in and sign-out, the start screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() throws Exception {
        Plus.setSignedInPerson(null);
        TestSupport.resetSingletons();
    }

    private SharedPreferences prefs() {
        return app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startMakesStorageAndLogAndOpensSignIn() {
        File storage = new File(BossApplication.boss().getUserStoragePath());
        assertTrue(storage.isDirectory());
        assertTrue(new File(storage, "mafiagame_log.0.txt").exists());

        LoginActivity login = start(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.googleSignInLayout).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void localAccountReachesStartScreenWithItsName() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.localAccountSignIn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.localSignInLayout).getVisibility());
        EditText nickname = (EditText) login.findViewById(R.id.nickname);
        assertEquals("Device", nickname.getText().toString());

        // Back on the form returns to the Google form, and the activity stays
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.googleSignInLayout).getVisibility());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.localAccountSignIn).performClick();
        nickname.setText("Big Boss");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Big Boss", prefs().getString("nickname", null));
        assertEquals("Big Boss", AccountManager.getInstance().getAccount().getUserName());

        Activity startScreen = next(login);
        assertTrue(startScreen instanceof StartActivity);
        assertEquals("Big Boss", ((TextView) startScreen.findViewById(R.id.userNameTv)).getText().toString());

        // the saved nickname pre-fills the form next time
        LoginActivity again = start(LoginActivity.class);
        assertEquals("Big Boss", ((EditText) again.findViewById(R.id.nickname)).getText().toString());
    }
}
