/*
 * Robolectric tests that play the room's host over a loopback ServerSocket while the app runs as a
 * client: finding rooms through the shadowed NsdManager listeners, joining, dealing, night kill,
 * day vote and revote, game over, quitting, reconnecting after a drop and the hall's offer of a
 * saved room. The helpers follow the order a real connection needs: the phone connects, accept()
 * takes it and sends the name request, the test reads the reply, then sends player names and
 * roles. Packs are handled on the client's connection thread and reach screens through broadcasts,
 * so checks wait with waitFor, settle and poll.
 */
package ru.zennorix.mafiamultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.DISCONNECTED_FROM_SERVER;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.GAME_OVER_MAFIA_WON;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.MAFIA_KILL_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.MAFIA_VOTE_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.NAME_REQUEST;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_CHOSEN;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_DELETED;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_KILLED_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_NAME;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_RECONNECTED;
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

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.ClientSideConnector;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Connectivity.NsdHelper;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.TestSupport.Peer;
import ru.zennorix.mafiamultiplayer.Trash.SerializablePair;
import ru.zennorix.mafiamultiplayer.UserInterface.CardActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.HallActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.RoomActivity;
import ru.zennorix.mafiamultiplayer.UserInterface.StartActivity;

/** Finding and joining, night, day vote, quit and reconnect on a client phone; the test plays the room's host over loopback. */
@RunWith(RobolectricTestRunner.class)
public class ClientGameTest {
    private ServerSocket room;
    private final List<Peer> connections = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
        room = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // A phone that never connects makes accept fail after 60 seconds instead of hanging the
        // test.
        room.setSoTimeout(60000);
        // The saved nickname becomes the account's name, which the host later reads from the name
        // reply.
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("nickname", "Carl").commit();
        AccountManager.getInstance().createAccount(new Account());
    }

    @After
    public void tearDown() throws Exception {
        // Closing the host ends the phone's reads; a handler may then sit in its retry loop, and
        // interrupting it breaks that loop. The join waits up to 5 seconds so the thread does not
        // touch the next test's singletons.
        for (Peer peer : connections) peer.close();
        room.close();
        // a connection still retrying belongs to this test's phone
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ClientSideConnector.ConnectionHandler) {
                thread.interrupt();
                thread.join(5000);
            }
        }
        TestSupport.resetSingletons();
    }

    private static NsdServiceInfo service(String name) {
        // Only name and type are set, like a service reported by discovery before it is resolved.
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(NsdHelper.SERVICE_TYPE);
        return info;
    }

    private static NsdManager nsd() {
        return (NsdManager) app().getSystemService(Context.NSD_SERVICE);
    }

    private HallActivity openHall() {
        StartActivity startScreen = TestSupport.start(StartActivity.class);
        // The enter button opens the hall, whose discovery listener the tests later take from the
        // shadowed NsdManager.
        startScreen.findViewById(R.id.enterButton).performClick();
        return (HallActivity) next(startScreen);
    }

    /** The host's side of a new connection: asks the name, as ServerSideConnector does. */
    private Peer accept() throws Exception {
        Peer host = new Peer(room.accept());
        connections.add(host);
        // Mirrors the server's first pack on a new connection; the phone must answer it before
        // anything else.
        host.send(new MessagePack(null, null, new MessageMask(15, NAME_REQUEST)));
        return host;
    }

    private static int listed(Activity activity) {
        return ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds room "Hosta" in the hall, taps it and joins; the host sends its players. */
    private RoomActivity join(HallActivity hall, Peer[] hostOut) throws Exception {
        NsdManager.DiscoveryListener discovery = shadowOf(nsd()).getDiscoveryListeners(NsdHelper.SERVICE_TYPE).get(0);
        NsdServiceInfo found = service("Hosta");
        discovery.onServiceFound(found);
        idle();
        ((ListView) hall.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        NsdServiceInfo resolved = service("Hosta");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(room.getLocalPort());
        // Completes the resolution with loopback host and the test's port; the master is saved,
        // the resolved broadcast sent and the hall opens the room.
        shadowOf(nsd()).getResolveListeners(found).get(0).onServiceResolved(resolved);
        idle();
        RoomActivity lobby = (RoomActivity) next(hall);
        // Blocks until the phone connects to the resolved address.
        Peer host = accept();
        SerializablePair me = (SerializablePair) host.read(NAME_REQUEST).getMainObject();
        assertEquals("Carl", me.first);
        // Two names are sent, so the lobby must list two players.
        sendPlayers(host, "Hosta", "Bot 1");
        assertEquals(2, listed(lobby));
        hostOut[0] = host;
        return lobby;
    }

    private static void sendPlayers(Peer host, String... names) throws Exception {
        // Counts broadcasts first, then waits for two more per name. Example: from a count of 3,
        // two names wait until 7.
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();
        for (String name : names) {
            host.send(new MessagePack(new SerializablePair(name, null), "player_has_been_found", new MessageMask(15, PLAYER_NAME)));
        }
        TestSupport.settle(broadcasts + 2 * names.length);
    }

    /** The host deals: this phone is the mafia, the others citizens. */
    private CardActivity deal(Peer host) throws Exception {
        // The phone's own role arrives first, then one role update per player, this phone
        // included.
        host.send(new MessagePack(new Role(1, "Mafia"), "roleReceived", new MessageMask(15, ROLE)));
        for (String name : List.of("Hosta", "Bot 1", "Carl")) {
            Player player = new Player(name, 16);
            player.setRole(name.equals("Carl") ? new Role(1, "Mafia") : new Role(2, "Citizen"));
            host.send(new MessagePack(player, null, new MessageMask(7, PLAYER_ROLE_UPDATE)));
        }
        // Dealing makes the app ask for the card screen, which the test then starts.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        CardActivity card = (CardActivity) TestSupport.startIntent(shadowOf(app()).getNextStartedActivity());
        // Role updates reach DataCollection on the connection thread, so the test waits until one
        // of them has landed.
        waitFor(() -> "Citizen".equals(DataCollection.getDataCollection().findPlayerByName("Bot 1").getRole().getName()));
        return card;
    }

    private static void tap(CardActivity card, String name) {
        int position = -1;
        // Gallery positions follow the order of getPlayerListWithoutCreator; a name not in it
        // leaves position at -1.
        List<Player> shown = DataCollection.getDataCollection().getPlayerListWithoutCreator();
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).getName().equals(name)) position = i;
        ((Gallery) card.findViewById(R.id.voteGallery)).performItemClick(null, position, position);
    }

    private static String latestText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void hallListsFoundRoomsAndJoiningListsTheHostsPlayers() throws Exception {
        HallActivity hall = openHall();
        NsdManager.DiscoveryListener discovery = shadowOf(nsd()).getDiscoveryListeners(NsdHelper.SERVICE_TYPE).get(0);
        // Found services are listed and lost ones removed by name, whatever the order.
        discovery.onServiceFound(service("Alpha"));
        discovery.onServiceFound(service("Beta"));
        idle();
        assertEquals(2, listed(hall));
        discovery.onServiceLost(service("Beta"));
        discovery.onServiceLost(service("Alpha"));
        idle();
        assertEquals(0, listed(hall));

        Peer[] host = new Peer[1];
        RoomActivity lobby = join(hall, host);
        // A client gets no room controls.
        assertEquals(View.GONE, lobby.findViewById(R.id.roomControlLayout).getVisibility());
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();
        // PLAYER_DELETED removes the named player; one broadcast marks its handling.
        host[0].send(new MessagePack("Bot 1", "player_has_been_found", new MessageMask(15, PLAYER_DELETED)));
        TestSupport.settle(broadcasts + 1);
        assertEquals(1, listed(lobby));

        // quitting tells the host this player leaves
        lobby.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the quit sends PLAYER_DELETED with this phone's name, then the host sees the
        // socket close and the phone returns to the start screen.
        assertEquals("Carl", host[0].read(PLAYER_DELETED).getMainObject());
        TestSupport.poll(() -> host[0].closed);
        assertEquals(StartActivity.class.getName(),
                shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dealtCardNightVoteRevoteRevealAndGameOver() throws Exception {
        Peer[] hostOut = new Peer[1];
        RoomActivity lobby = join(openHall(), hostOut);
        // a lobby paused and resumed still opens the card once
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(lobby);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(lobby);
        Peer host = hostOut[0];
        CardActivity card = deal(host);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardImage).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.controlButtonHolder).getVisibility());

        host.send(new MessagePack(null, "start_night", new MessageMask(1, START_NIGHT)));
        waitFor(() -> card.findViewById(R.id.galleryLayout).getVisibility() == View.VISIBLE);
        // As mafia at night, tapping a player sends MAFIA_KILL_TAG with that name.
        tap(card, "Bot 1");
        assertEquals("Bot 1", host.read(MAFIA_KILL_TAG).getMainObject());
        // A killed player other than this phone brings up the kill dialog naming them.
        host.send(new MessagePack("Bot 1", null, new MessageMask(7, PLAYER_KILLED_TAG)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && card.getString(R.string.player_killed_dialog_text, "Bot 1").equals(latestText()));

        host.send(new MessagePack(null, "startVote", new MessageMask(7, START_VOTE)));
        waitFor(() -> card.findViewById(R.id.galleryLayout).getVisibility() == View.VISIBLE);
        // After the kill, only one candidate is offered in the vote gallery.
        assertEquals(1, ((Gallery) card.findViewById(R.id.voteGallery)).getAdapter().getCount());
        tap(card, "Hosta");
        assertEquals("Hosta", host.read(MAFIA_VOTE_TAG).getMainObject());

        ArrayList<Player> suspects = new ArrayList<>();
        suspects.add(new Player("Hosta", 16));
        suspects.add(new Player("Carl", 16));
        host.send(new MessagePack(suspects, "revote", new MessageMask(7, REVOTE_PLAYERS)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && card.getString(R.string.please_revote).equals(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        // The revote dialog lists the suspects; item 0 is the first suspect and goes back as a
        // MAFIA_VOTE_TAG pack.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Hosta", host.read(MAFIA_VOTE_TAG).getMainObject());

        Player chosen = new Player("Hosta", 16);
        chosen.setRole(new Role(2, "Citizen"));
        // The chosen player's Citizen role makes the reveal say they are not mafia.
        host.send(new MessagePack(chosen, "identityRevealed", new MessageMask(7, PLAYER_CHOSEN)));
        waitFor(() -> card.getString(R.string.player_chosen_dialog_caption, "Hosta",
                card.getString(R.string.is_not_mafia)).equals(latestText()));

        host.send(new MessagePack(null, "mafia_won", new MessageMask(7, GAME_OVER_MAFIA_WON)));
        waitFor(() -> card.getString(R.string.mafia_won_dialog_text).equals(latestText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(StartActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void killedPlayerSeesTheListAndHostQuitReturnsToStart() throws Exception {
        Peer[] hostOut = new Peer[1];
        join(openHall(), hostOut);
        Peer host = hostOut[0];
        CardActivity card = deal(host);

        // When this phone is the one killed, the card swaps to the player list and the killed
        // dialog shows.
        host.send(new MessagePack("Carl", null, new MessageMask(7, PLAYER_KILLED_TAG)));
        waitFor(() -> card.findViewById(R.id.cardList).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.findViewById(R.id.cardImage).getVisibility());
        assertEquals(card.getString(R.string.you_were_killed_dialog_text), latestText());

        // DISCONNECTED_FROM_SERVER raises the closing flag before the socket closes, so the card
        // returns to the start screen.
        host.send(new MessagePack(null, "disconnected", new MessageMask(15, DISCONNECTED_FROM_SERVER)));
        host.close();
        waitFor(() -> card.isFinishing());
        assertEquals(StartActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        // the room closed: no reconnect is tried
        Thread.sleep(1500);
        idle();
        assertFalse(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> "trying_to_reconnect".equals(intent.getAction())));
    }

    @Test
    public void droppedConnectionInGameIsTriedAgain() throws Exception {
        Peer[] hostOut = new Peer[1];
        join(openHall(), hostOut);
        CardActivity card = deal(hostOut[0]);
        // Closing the host while the game state key is not INVALID_ZERO makes the handler retry
        // and show the reconnect progress dialog.
        hostOut[0].close();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog trying = ShadowDialog.getLatestDialog();
        assertEquals(card.getString(R.string.reconnect_dialog_caption),
                shadowOf((android.app.ProgressDialog) trying).getMessage().toString());

        // The retry reaches the same listening socket, and the phone answers the name request
        // again.
        Peer again = accept();
        assertEquals("Carl", ((SerializablePair) again.read(NAME_REQUEST).getMainObject()).first);
        // PLAYER_RECONNECTED with a null main object carries no role and only ends the outage, so
        // the dialog closes.
        again.send(new MessagePack(null, "player_reconnected", new MessageMask(15, PLAYER_RECONNECTED)));
        waitFor(() -> !trying.isShowing());
    }

    @Test
    public void hallOffersTheSavedRoomOnlyWhileAGameIsOnThere() throws Exception {
        Peer[] hostOut = new Peer[1];
        join(openHall(), hostOut);
        deal(hostOut[0]);
        // the phone restarts while its game goes on without it
        TestSupport.resetSingletons();
        hostOut[0].close();
        ru.zennorix.mafiamultiplayer.Core.BossApplication.boss().onCreate();

        // no game on: nothing is offered
        HallActivity hall = openHall();
        Peer probe = accept();
        // The hall's probe answers the name request with an all-null pack, so its mask is null.
        assertNull(probe.read(-1).getMask());
        // A null host name means no game is on, so the hall lists nothing.
        probe.send(new MessagePack(null, null, null));
        Thread.sleep(500);
        idle();
        assertEquals(0, listed(hall));

        HallActivity again = openHall();
        probe = accept();
        probe.read(-1);
        // Answering with the room's name means a game is on, so the hall lists one row marked for
        // reconnecting.
        probe.send(new MessagePack("Hosta", null, null));
        waitFor(() -> listed(again) == 1);
        ListView list = (ListView) again.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hosta", ((TextView) row.findViewById(R.id.playerID)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.reconnect).getVisibility());

        list.performItemClick(row, 0, 0);
        Peer host = accept();
        assertEquals("Carl", ((SerializablePair) host.read(NAME_REQUEST).getMainObject()).first);
        // The reconnect pack carries this phone's role, which sets it and starts the game state,
        // so the card opens once the players arrive.
        host.send(new MessagePack(new Role(1, "Mafia"), "you_reconnected", new MessageMask(15, PLAYER_RECONNECTED)));
        sendPlayers(host, "Hosta", "Bot 1");
        CardActivity card = (CardActivity) next(again);
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardImage).getVisibility());
        assertEquals(1, DataCollection.getDataCollection().getRole().getMask());
        assertEquals(2, DataCollection.getDataCollection().getPlayerList().size());
    }
}
