/*
 * Drives the host side of a room through an uncaught exception on a background thread and checks
 * what follows: the application's handler has become the default over the one installed first, the
 * error is written to a log file in user storage, the connected player is sent a disconnect, the
 * room's network advertisement is dropped, and the error is handed on. startHostWithPlayer builds
 * the setup, one room with one loopback player, and crash raises the error; both tests call them
 * in that order, and tearDown resets the shared singletons between tests.
 */
package ru.zennorix.mafiamultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennorix.mafiamultiplayer.TestSupport.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.NsdHelper;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.TestSupport.Peer;
import ru.zennorix.mafiamultiplayer.Trash.SerializablePair;
import ru.zennorix.mafiamultiplayer.UserInterface.StartActivity;

/** A crash on the host is logged and closes the room before the platform's handler runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @After
    public void tearDown() throws Exception {
        // Shared singletons outlive a single test; resetting them keeps one test's room, players
        // and handler from leaking into the next.
        TestSupport.resetSingletons();
    }

    private static NsdManager nsd() {
        return (NsdManager) app().getSystemService(Context.NSD_SERVICE);
    }

    private static NsdServiceInfo room() {
        // Builds the key under which the shadow NsdManager holds the host's registration: the
        // nickname saved in startHostWithPlayer as the service name, plus the app's service type.
        NsdServiceInfo room = new NsdServiceInfo();
        room.setServiceName("Host");
        room.setServiceType(NsdHelper.SERVICE_TYPE);
        return room;
    }

    /** The application starts over the platform's own handler; the host opens a room and a player joins. */
    private static Peer startHostWithPlayer(Thread.UncaughtExceptionHandler platform) throws Exception {
        // Installed before onCreate so the application finds it as the existing default; the first
        // test checks that the error is passed on to it while the application's handler is the
        // default.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        BossApplication.boss().onCreate();
        // commit rather than apply writes the nickname before the start screen is opened.
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("nickname", "Host").commit();
        AccountManager.getInstance().createAccount(new Account());
        StartActivity startScreen = TestSupport.start(StartActivity.class);
        // Pressing create and following the started activity opens the room, which registers the
        // advertisement read below.
        startScreen.findViewById(R.id.createButton).performClick();
        TestSupport.next(startScreen);
        NsdManager.RegistrationListener advert = shadowOf(nsd()).getRegistrationListener(room());
        // The player connects over loopback to the advertised port and does the handshake: the
        // host asks for a name, gets Anna, and answers with a player name, read here so the join
        // is complete before the crash.
        Peer player = new Peer(new Socket(InetAddress.getLoopbackAddress(),
                shadowOf(nsd()).getRegisteredServiceInfo(advert).getPort()));
        player.read(MessageMask.NAME_REQUEST);
        player.send(MessageMask.NAME_REQUEST, new SerializablePair("Anna", null));
        player.read(MessageMask.PLAYER_NAME);
        return player;
    }

    private static void crash() throws Exception {
        // Thrown on a fresh thread so it reaches the default uncaught-exception handler instead of
        // failing the test thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the background");
        });
        crashing.start();
        // The handler runs on the dying thread before it ends, so join returns only after the
        // default handler has returned.
        crashing.join();
    }

    @Test
    public void crashIsLoggedAndHostClosesTheRoom() throws Exception {
        // A one-slot array, because a lambda can capture only effectively final locals; it records
        // the default handler at the moment the error reaches the platform's handler.
        Thread.UncaughtExceptionHandler[] handedOn = new Thread.UncaughtExceptionHandler[1];
        Peer player = startHostWithPlayer((thread, error) -> handedOn[0] = Thread.getDefaultUncaughtExceptionHandler());
        crash();

        BossApplication boss = BossApplication.boss();
        // The application's handler must still be the default when it hands the error on.
        assertEquals(boss, handedOn[0]);
        assertEquals("disconnected", player.read(MessageMask.DISCONNECTED_FROM_SERVER).getBroadcast());
        // A null listener means the room's advertisement was unregistered.
        assertEquals(null, shadowOf(nsd()).getRegistrationListener(room()));
        StringBuilder log = new StringBuilder();
        // There may be several log files, so each one whose name starts with mafiagame_log is read
        // and joined before the message is searched for.
        for (File file : new File(boss.getUserStoragePath()).listFiles()) {
            if (file.getName().startsWith("mafiagame_log")) {
                log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        assertTrue(log.toString().contains("boom in the background"));
        player.close();
    }

    @Test
    public void crashWithoutAStorageFolderStillClosesTheRoom() throws Exception {
        // a file stands where the storage folder should be, so no log file can be opened
        File storage = new File(BossApplication.boss().getUserStoragePath());
        // Clearing the folder first lets delete succeed, since File.delete removes only empty
        // directories; createNewFile then puts a plain file at that path.
        for (File file : storage.listFiles()) file.delete();
        assertTrue(storage.delete() && storage.createNewFile());
        // Starts again from fresh singletons after the boss() call above, so the setup below runs
        // with the file already in place.
        TestSupport.resetSingletons();
        // The platform's handler does nothing here; the only check is that the room still closes
        // when no log can be written.
        Peer player = startHostWithPlayer((thread, error) -> { });
        crash();
        assertEquals("disconnected", player.read(MessageMask.DISCONNECTED_FROM_SERVER).getBroadcast());
        player.close();
    }
}
