package ru.zennorix.mafiamultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.DISCONNECTED_FROM_SERVER;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.GAME_OVER_CITIZENS_WON;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.GAME_OVER_MAFIA_WON;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.MAFIA_KILL_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.MAFIA_VOTE_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.NAME_REQUEST;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_CHOSEN;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_DELETED;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_KILLED_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_NAME;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_ROLE_UPDATE;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.REVOTE_PLAYERS;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.ROLE;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.START_NIGHT;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.START_VOTE;
import static ru.zennorix.mafiamultiplayer.TestSupport.app;
import static ru.zennorix.mafiamultiplayer.TestSupport.next;
import static ru.zennorix.mafiamultiplayer.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Adapters.MatchSettingsAdapter;
import ru.zennorix.mafiamultiplayer.Connectivity.NsdHelper;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.TestSupport.Peer;
import ru.zennorix.mafiamultiplayer.Trash.SerializablePair;
import ru.zennorix.mafiamultiplayer.UserInterface.CardActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.MatchSettingsActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.RoomActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.StartActivity;

/** Jobs 5, 6, 8, 9, 10 and 11 on the host phone; the test plays the other phones over loopback. */
@RunWith(RobolectricTestRunner.class)
public class HostGameTest {
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private ActivityController<? extends Activity> roomController;
    private int port;

    @After
    public void tearDown() throws Exception {
        for (Peer peer : peers.values()) peer.close();
        TestSupport.resetSingletons();
    }

    private static int advertisedPort(String name) {
        NsdManager nsd = (NsdManager) app().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(name);
        key.setServiceType(NsdHelper.SERVICE_TYPE);
        NsdManager.RegistrationListener listener = shadowOf(nsd).getRegistrationListener(key);
        return listener == null ? -1 : shadowOf(nsd).getRegisteredServiceInfo(listener).getPort();
    }

    /** The host signs in locally, presses "create" and gets the lobby. */
    private RoomActivity createRoom() {
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("nickname", "Big Host").commit();
        AccountManager.getInstance().createAccount(new Account());
        StartActivity startScreen = TestSupport.start(StartActivity.class);
        startScreen.findViewById(R.id.createButton).performClick();
        roomController = TestSupport.launch(shadowOf(startScreen).getNextStartedActivity());
        port = advertisedPort("BigHost");
        return (RoomActivity) roomController.get();
    }

    private Peer join(String name) throws Exception {
        Peer peer = new Peer(new Socket(InetAddress.getLoopbackAddress(), port));
        peer.read(NAME_REQUEST);
        peer.send(NAME_REQUEST, new SerializablePair(name, null));
        peers.put(name, peer);
        TestSupport.poll(() -> DataCollection.getDataCollection().findPlayerByName(name) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return peer;
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Player player : DataCollection.getDataCollection().getPlayerList()) names.add(player.getName());
        return names;
    }

    private static int listed(Activity activity) {
        return ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void lobbyAdvertisesItsPortAndFollowsJoinsAndLeaves() throws Exception {
        RoomActivity room = createRoom();
        assertTrue(port > 0);
        room.findViewById(R.id.addBot).performClick();

        Peer anna = join("Anna");
        assertEquals("Big Host", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        assertEquals("Bot 1", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        assertEquals(3, listed(room));

        room.findViewById(R.id.addBot).performClick();
        assertEquals("Bot 2", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        room.findViewById(R.id.deleteBotBtn).performClick();
        assertEquals("Bot 2", anna.read(PLAYER_DELETED).getMainObject());
        assertEquals(3, listed(room));

        Peer boris = join("Boris");
        assertEquals("Boris", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        assertEquals(4, listed(room));

        // Anna quits: the host's lobby and Boris drop her
        anna.send(PLAYER_DELETED, "Anna");
        anna.close();
        assertEquals("Anna", boris.read(PLAYER_DELETED).getMainObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, listed(room));
        assertEquals(List.of("Big Host", "Bot 1", "Boris"), names());

        // the room is advertised only while the lobby is in front
        roomController.pause();
        assertEquals(-1, advertisedPort("BigHost"));
        roomController.resume();
        assertEquals(port, advertisedPort("BigHost"));

        // Back tells the players, and Quit closes the room and returns to the start screen
        room.onBackPressed();
        boris.read(DISCONNECTED_FROM_SERVER);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, advertisedPort("BigHost"));
        boris.read(DISCONNECTED_FROM_SERVER);
        waitFor(() -> boris.closed);
        assertEquals(StartActivity.class.getName(),
                shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertTrue(room.isFinishing());
    }
}
