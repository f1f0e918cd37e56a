/*
 * Plays whole matches against the real host code: the host phone's activities run under
 * Robolectric, while each other phone is a Peer socket on the loopback port that the room
 * advertises through the shadow NsdManager. Every test that needs a room calls createRoom first,
 * since it sets port; join, deal, pick and startNightAndKill then fill the lobby, deal roles and
 * drive nights and votes. They read the shared DataCollection to learn who holds which role, so
 * each test works whatever the deal gives. Every Peer opened is kept in peers and closed in
 * tearDown, which also resets the singletons.
 */
package ru.zennorix.mafiamultiplayer;

import static org.junit.Assert.assertEquals;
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
import ru.zennorix.mafiamultiplayer.Adapters.PlayerBaseAdapter;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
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

/** Hosting, lobby, match settings, night, day vote and quit on the host phone; the test plays the other phones over loopback. */
@RunWith(RobolectricTestRunner.class)
public class HostGameTest {
    /**
     * Peers by player name in join order; probes are stored here too, so tearDown closes every
     * socket a test opened.
     */
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    /**
     * Kept so a test can pause and resume the lobby and watch its advertisement come and go.
     */
    private ActivityController<? extends Activity> roomController;
    /**
     * Advertised port of the current room, set by createRoom; join and probe connect to it.
     */
    private int port;

    @After
    public void tearDown() throws Exception {
        for (Peer peer : peers.values()) peer.close();
        TestSupport.resetSingletons();
    }

    /**
     * Port on which the room named name is registered with the shadow NsdManager, or -1 when no
     * registration exists, which the tests read as the room not being advertised.
     */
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
        // The advertisement is looked up below as BigHost, the nickname without its space, which
        // is the service name the lookup finds the host under.
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("nickname", "Big Host").commit();
        AccountManager.getInstance().createAccount(new Account());
        StartActivity startScreen = TestSupport.start(StartActivity.class);
        startScreen.findViewById(R.id.createButton).performClick();
        // Launched through a controller instead of next, so the test keeps lifecycle control of
        // the lobby.
        roomController = TestSupport.launch(shadowOf(startScreen).getNextStartedActivity());
        port = advertisedPort("BigHost");
        return (RoomActivity) roomController.get();
    }

    private Peer join(String name) throws Exception {
        // The broadcast count before connecting, plus one, is passed to settle, so the test waits
        // for the host to react to this join before going on.
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();
        Peer peer = new Peer(new Socket(InetAddress.getLoopbackAddress(), port));
        // The host speaks first with a name request, and the peer answers with its name in a
        // SerializablePair.
        peer.read(NAME_REQUEST);
        peer.send(NAME_REQUEST, new SerializablePair(name, null));
        peers.put(name, peer);
        TestSupport.settle(broadcasts + 1);
        return peer;
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        // Names in the order DataCollection lists its players.
        for (Player player : DataCollection.getDataCollection().getPlayerList()) names.add(player.getName());
        return names;
    }

    private static int listed(Activity activity) {
        // Counts through the adapter, so every player is counted whether or not their row is
        // drawn.
        return ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void lobbyAdvertisesItsPortAndFollowsJoinsAndLeaves() throws Exception {
        RoomActivity room = createRoom();
        // A positive port shows the room was found under its service name.
        assertTrue(port > 0);
        room.findViewById(R.id.addBot).performClick();

        // Anna is sent the players already present as PLAYER_NAME packs, host first, then the bot;
        // the lobby then lists her as the third.
        Peer anna = join("Anna");
        assertEquals("Big Host", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        assertEquals("Bot 1", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        assertEquals(3, listed(room));

        // Players already inside learn of later bots and of deletions: delete removes the newest
        // bot, Bot 2, and the count returns to 3.
        room.findViewById(R.id.addBot).performClick();
        assertEquals("Bot 2", ((SerializablePair) anna.read(PLAYER_NAME).getMainObject()).first);
        room.findViewById(R.id.deleteBotBtn).performClick();
        assertEquals("Bot 2", anna.read(PLAYER_DELETED).getMainObject());
        assertEquals(3, listed(room));

        // a connection that drops before it says anything leaves the room as it was
        Socket stray = new Socket(InetAddress.getLoopbackAddress(), port);
        // Shutting output ends the stream with no handshake; reading until -1 waits for the host
        // to close its side before the next join.
        stray.shutdownOutput();
        while (stray.getInputStream().read() != -1) { }
        stray.close();
        Peer boris = join("Boris");
        // The stray connection left the advertisement on the same port.
        assertEquals(port, advertisedPort("BigHost"));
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
        // Pausing removes the registration, so the lookup gives -1; resuming registers it again on
        // the same port.
        assertEquals(-1, advertisedPort("BigHost"));
        roomController.resume();
        assertEquals(port, advertisedPort("BigHost"));

        // Back tells the players, and Quit closes the room and returns to the start screen
        room.onBackPressed();
        // Back alone already sends a disconnect before the quit dialog is answered; a second one
        // follows the Quit press.
        boris.read(DISCONNECTED_FROM_SERVER);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, advertisedPort("BigHost"));
        boris.read(DISCONNECTED_FROM_SERVER);
        // Waits until Boris's Peer reports it is closed after the host's shutdown.
        waitFor(() -> boris.closed);
        assertEquals(StartActivity.class.getName(),
                shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertTrue(room.isFinishing());
    }

    private MatchSettingsActivity openSettings(RoomActivity room) {
        // Start in the lobby opens match settings; next returns the activity it started.
        room.findViewById(R.id.startGame).performClick();
        return (MatchSettingsActivity) next(room);
    }

    /** Ticks roles in the chooser dialog, in this order: 0 mafia, 1 citizen. */
    private static void chooseRoles(MatchSettingsActivity settings, int... roles) {
        settings.findViewById(R.id.chooseRoles).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rows in the settings list follow the order in which items are ticked, so
        // chooseRoles(settings, 1, 0) puts Citizen in row 0.
        for (int role : roles) shadowOf(chooser).clickOnItem(role);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View roleRow(MatchSettingsActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Binds a fresh row for position with no recycled view; its buttons change that role's
        // count, and the row's own amount text shows the result.
        return list.getAdapter().getView(position, null, list);
    }

    private static void press(View row, int button, int times) {
        for (int i = 0; i < times; i++) row.findViewById(button).performClick();
    }

    /** Deals one mafia and the rest citizens; the host's card opens. */
    private CardActivity deal(RoomActivity room) {
        MatchSettingsActivity settings = openSettings(room);
        chooseRoles(settings, 0, 1);
        int players = DataCollection.getDataCollection().getPlayerList().size();
        // With five players, for example, row 0 (mafia) gets 1 and row 1 (citizen) gets 4, filling
        // every seat, so start is accepted.
        press(roleRow(settings, 0), R.id.plusPlayer, 1);
        press(roleRow(settings, 1), R.id.plusPlayer, players - 1);
        settings.findViewById(R.id.startGameSA).performClick();
        return (CardActivity) next(settings);
    }

    @Test
    public void recycledPlayerRowShowsNoEarlierRole() {
        // Anna's row is bound first so the reused view holds the Mafia text; binding Boris, whose
        // role is named No role, into the same view must clear it to empty.
        Player mafia = new Player("Anna", 16);
        mafia.setRole(new Role(1, "Mafia"));
        Player newcomer = new Player("Boris", 16);
        newcomer.setRole(new Role(8, "No role"));
        DataCollection.getDataCollection().addToPlayers(mafia);
        DataCollection.getDataCollection().addToPlayers(newcomer);
        PlayerBaseAdapter adapter = new PlayerBaseAdapter(app());
        View row = adapter.getView(0, null, null);
        assertEquals("Mafia", ((TextView) row.findViewById(R.id.playerRoleCP)).getText().toString());
        adapter.getView(1, row, null);
        assertEquals("", ((TextView) row.findViewById(R.id.playerRoleCP)).getText().toString());
    }

    private static String nameWithRole(int mask) {
        // First player that the collection lists for mask with 48 as the second argument, or null
        // when there is none; the tests pass 1, the mask of Role(1, "Mafia"), to find the mafia.
        for (Player player : DataCollection.getDataCollection().getRolePlayerList(mask, 48)) return player.getName();
        return null;
    }

    private static List<String> citizenPeers() {
        List<String> citizens = new ArrayList<>();
        // Non-host players from the mask-2 list, with 16 as the second argument; victims and
        // voted-out players are drawn from here, so a loopback phone is affected and never the
        // host.
        for (Player player : DataCollection.getDataCollection().getRolePlayerList(2, 16)) {
            if (!player.isRoomCreator()) citizens.add(player.getName());
        }
        return citizens;
    }

    /** One player's pick: the host taps the gallery, another phone sends it over the network. */
    private void pick(CardActivity card, String who, int code, String target) throws Exception {
        Player targetPlayer = DataCollection.getDataCollection().findPlayerByName(target);
        // Read before the pick, so a network vote can be awaited until the host has counted it.
        int count = targetPlayer.getSuspectedCount();
        if (who.equals("Big Host")) {
            Gallery gallery = (Gallery) card.findViewById(R.id.voteGallery);
            // The host's gallery lists everyone but the host, so the target's index in the list
            // without the creator is its gallery position.
            int position = DataCollection.getDataCollection().getPlayerListWithoutCreator().indexOf(targetPlayer);
            gallery.performItemClick(null, position, position);
        } else {
            peers.get(who).send(code, target);
            // Votes are awaited one by one so each is counted before the next is sent; kills are
            // not polled, and callers wait on what the kill causes.
            if (code == MAFIA_VOTE_TAG) TestSupport.poll(() -> targetPlayer.getSuspectedCount() > count);
        }
    }

    private void startNightAndKill(CardActivity card, String victim) throws Exception {
        assertTrue(card.findViewById(R.id.startNightBtn).isEnabled());
        card.findViewById(R.id.startNightBtn).performClick();
        String mafia = nameWithRole(1);
        // The mafia must see its night start before picking: the host waits for the gallery to
        // show, and a loopback mafia waits for the START_NIGHT pack.
        if (mafia.equals("Big Host")) {
            waitFor(() -> card.findViewById(R.id.galleryLayout).getVisibility() == View.VISIBLE);
        } else {
            peers.get(mafia).read(START_NIGHT);
        }
        pick(card, mafia, MAFIA_KILL_TAG, victim);
    }

    private static String latestDialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void settingsCapRolesAndStartDealsThemToEveryone() throws Exception {
        RoomActivity room = createRoom();
        Peer anna = join("Anna");
        room.findViewById(R.id.addBot).performClick();
        MatchSettingsActivity settings = openSettings(room);
        TextView number = (TextView) settings.findViewById(R.id.numberOfPlayers);
        // The count shows the host, Anna and the bot; Boris joining while settings are open raises
        // it to 4.
        assertEquals("3", number.getText().toString());
        Peer boris = join("Boris");
        assertEquals("4", number.getText().toString());

        // Citizen is ticked first, so it is row 0 and the mafia is row 1.
        chooseRoles(settings, 1, 0);
        View citizenRow = roleRow(settings, 0);
        View mafiaRow = roleRow(settings, 1);
        assertEquals("Citizen", ((TextView) citizenRow.findViewById(R.id.roleTextView)).getText().toString());
        // Two presses leave mafia at 1; citizen then goes to 2 and is pressed down three times but
        // stops at 0.
        press(mafiaRow, R.id.plusPlayer, 2);
        assertEquals("1", ((TextView) mafiaRow.findViewById(R.id.amountTextView)).getText().toString());
        press(citizenRow, R.id.plusPlayer, 2);
        press(citizenRow, R.id.minusPlayer, 3);
        assertEquals("0", ((TextView) citizenRow.findViewById(R.id.amountTextView)).getText().toString());

        citizenRow.findViewById(R.id.roleInfoButton).performClick();
        // Index 1 of the description array is shown, the same index the citizen has in the
        // chooser.
        assertEquals(settings.getResources().getStringArray(R.array.role_description_array)[1], latestDialogText());

        // One mafia plus two citizens fills 3 of 4 seats, so start only shows the attention dialog
        // and opens nothing; the probe's null answer shows no game is on.
        press(citizenRow, R.id.plusPlayer, 2);
        settings.findViewById(R.id.startGameSA).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.attention),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        assertEquals(null, probe());

        // Five more presses stop at 3, the four seats less the one mafia, and start now opens the
        // card.
        press(citizenRow, R.id.plusPlayer, 5);
        assertEquals("3", ((TextView) citizenRow.findViewById(R.id.amountTextView)).getText().toString());
        settings.findViewById(R.id.startGameSA).performClick();
        CardActivity card = (CardActivity) next(settings);
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardImage).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.startNightBtn).getVisibility());

        DataCollection data = DataCollection.getDataCollection();
        // The deal gave one player mask 1 (mafia) and three players mask 2 (citizen).
        assertEquals(1, data.getRolePlayerList(1, 48).size());
        assertEquals(3, data.getRolePlayerList(2, 48).size());
        // The host's own role in DataCollection matches its entry for Big Host.
        assertEquals(data.findPlayerByName("Big Host").getRole().getMask(), data.getRole().getMask());
        // Each peer gets its own ROLE first, then one PLAYER_ROLE_UPDATE for each of the four
        // players, each matching the host's data.
        for (Peer peer : List.of(anna, boris)) {
            String name = peer == anna ? "Anna" : "Boris";
            assertEquals(data.findPlayerByName(name).getRole().getMask(),
                    ((Role) peer.read(ROLE).getMainObject()).getMask());
            for (int i = 0; i < 4; i++) {
                Player player = (Player) peer.read(PLAYER_ROLE_UPDATE).getMainObject();
                assertEquals(data.findPlayerByName(player.getName()).getRole().getMask(), player.getRole().getMask());
            }
        }
    }

    @Test
    public void nightKillsThenVoteRevealsChosenThenMafiaWins() throws Exception {
        RoomActivity room = createRoom();
        // The host plus four peers makes five players, dealt as one mafia and four citizens.
        for (String name : List.of("Anna", "Boris", "Clara", "Dmitry")) join(name);
        CardActivity card = deal(room);

        List<String> citizens = citizenPeers();
        // victim and chosen are both citizens on loopback phones.
        String victim = citizens.get(0);
        startNightAndKill(card, victim);
        // Every peer, the victim included, is told who was killed.
        for (Peer peer : peers.values()) assertEquals(victim, peer.read(PLAYER_KILLED_TAG).getMainObject());
        waitFor(() -> card.findViewById(R.id.startVoteBtn).isEnabled());
        assertEquals(card.getString(R.string.player_killed_dialog_text, victim), latestDialogText());
        // The list for mask 3 now holds four, one fewer than dealt.
        assertEquals(4, DataCollection.getDataCollection().getRolePlayerList(3, 48).size());

        // everyone alive votes for one citizen, who votes for the host
        card.findViewById(R.id.startVoteBtn).performClick();
        String chosen = citizens.get(1);
        // Only connected peers other than the victim get START_VOTE.
        for (Peer peer : peers.values()) if (!peer.closed && peer != peers.get(victim)) peer.read(START_VOTE);
        // With four alive, the three others vote for chosen and chosen votes for the host: three
        // votes against one.
        for (Player voter : DataCollection.getDataCollection().getRolePlayerList(3, 48)) {
            if (!voter.getName().equals(chosen)) pick(card, voter.getName(), MAFIA_VOTE_TAG, chosen);
        }
        pick(card, chosen, MAFIA_VOTE_TAG, "Big Host");
        // Anna learns who was voted out along with that player's true role; mask 2 marks a
        // citizen, matching is_not_mafia in the host's dialog.
        Player revealed = (Player) peers.get("Anna").read(PLAYER_CHOSEN).getMainObject();
        assertEquals(chosen, revealed.getName());
        assertEquals(2, revealed.getRole().getMask());
        waitFor(() -> card.findViewById(R.id.startNightBtn).isEnabled());
        assertEquals(card.getString(R.string.player_chosen_dialog_caption, chosen, card.getString(R.string.is_not_mafia)),
                latestDialogText());

        // two citizens are left against the mafia: the next night ends the game
        startNightAndKill(card, DataCollection.getDataCollection().getRolePlayerList(2, 48).get(0).getName());
        peers.get("Anna").read(GAME_OVER_MAFIA_WON);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && card.getString(R.string.mafia_won_dialog_text).equals(latestDialogText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tiedVoteBringsRevoteAndCitizensWinWhenLastMafiaIsChosen() throws Exception {
        RoomActivity room = createRoom();
        // The host plus three peers: one mafia and three citizens, with three left alive after the
        // night.
        for (String name : List.of("Anna", "Boris", "Clara")) join(name);
        CardActivity card = deal(room);
        String mafia = nameWithRole(1);
        String victim = citizenPeers().get(0);
        startNightAndKill(card, victim);
        waitFor(() -> card.findViewById(R.id.startVoteBtn).isEnabled());

        card.findViewById(R.id.startVoteBtn).performClick();
        List<String> alive = new ArrayList<>();
        for (Player player : DataCollection.getDataCollection().getRolePlayerList(3, 48)) alive.add(player.getName());
        assertEquals(3, alive.size());
        // each votes for the next one: a tie
        for (int i = 0; i < 3; i++) pick(card, alive.get(i), MAFIA_VOTE_TAG, alive.get((i + 1) % 3));
        // peer is the first living player who is not the host; it is used to read what the host
        // broadcasts.
        String peer = alive.get(alive.get(0).equals("Big Host") ? 1 : 0);
        // With three voters, each gets exactly one vote, so all three come back as candidates.
        assertEquals(3, ((List<?>) peers.get(peer).read(REVOTE_PLAYERS).getMainObject()).size());
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && card.getString(R.string.please_revote).equals(
                        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        AlertDialog revote = (AlertDialog) ShadowDialog.getLatestDialog();

        // now all but the mafia vote for the mafia, who votes for a citizen
        String citizen = alive.get(alive.get(0).equals(mafia) ? 1 : 0);
        for (String voter : alive) {
            String target = voter.equals(mafia) ? citizen : mafia;
            // The host revotes through the dialog, whose items follow getSuspects, so the target's
            // index there is the item to click.
            if (voter.equals("Big Host")) {
                shadowOf(revote).clickOnItem(DataCollection.getDataCollection().getSuspects()
                        .indexOf(DataCollection.getDataCollection().findPlayerByName(target)));
            } else {
                pick(card, voter, MAFIA_VOTE_TAG, target);
            }
        }
        // Two votes for the mafia against one end the match with the citizens winning.
        peers.get(peer).read(GAME_OVER_CITIZENS_WON);
        waitFor(() -> card.getString(R.string.last_mafia_found).equals(latestDialogText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void botsFillSeatsAndTheMafiaWinsTheNight() throws Exception {
        // The host and two bots make three players, one mafia and two citizens, so one kill leaves
        // one against one and the mafia wins that night.
        RoomActivity room = createRoom();
        room.findViewById(R.id.addBot).performClick();
        room.findViewById(R.id.addBot).performClick();
        CardActivity card = deal(room);
        card.findViewById(R.id.startNightBtn).performClick();
        // a mafia bot picks by itself
        if ("Big Host".equals(nameWithRole(1))) {
            waitFor(() -> card.findViewById(R.id.galleryLayout).getVisibility() == View.VISIBLE);
            // Bot 1 is never the host, so it is in the gallery whatever its role.
            pick(card, "Big Host", MAFIA_KILL_TAG, "Bot 1");
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && card.getString(R.string.mafia_won_dialog_text).equals(latestDialogText()));
    }

    /** The heartbeat probe: a pack without a mask, answered as ServerSideConnector does. */
    private Object probe() throws Exception {
        // Each probe is a new connection stored under a fresh key, so tearDown closes it.
        Peer client = new Peer(new Socket(InetAddress.getLoopbackAddress(), port));
        peers.put("probe" + peers.size(), client);
        client.read(NAME_REQUEST);
        // After the name request it answers with a pack carrying no mask instead of a name, then
        // reads the reply with -1 passed rather than a message mask.
        client.send(new MessagePack(null, null, null));
        return client.read(-1).getMainObject();
    }

    @Test
    public void heartbeatSaysWhetherAGameIsOn() throws Exception {
        RoomActivity room = createRoom();
        room.findViewById(R.id.addBot).performClick();
        room.findViewById(R.id.addBot).performClick();
        // Before the deal the answer is null; after it, the host's name.
        assertEquals(null, probe());
        deal(room);
        assertEquals("Big Host", probe());
    }

    @Test
    public void droppedPlayerIsAwaitedAndComesBack() throws Exception {
        RoomActivity room = createRoom();
        join("Anna");
        Peer boris = join("Boris");
        // The host, Anna and Boris make three players, one of them mafia.
        CardActivity card = deal(room);
        Role annasRole = DataCollection.getDataCollection().findPlayerByName("Anna").getRole();

        // Closing Anna's old Peer is the drop; it leaves peers so the new one can be stored under
        // her name.
        peers.remove("Anna").close();
        boris.read(ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.WAIT_PLAYER_RECONNECT);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals(card.getString(R.string.wait_reconn_dialog_caption),
                shadowOf((android.app.ProgressDialog) waiting).getMessage().toString());

        Peer anna = new Peer(new Socket(InetAddress.getLoopbackAddress(), port));
        peers.put("Anna", anna);
        anna.read(NAME_REQUEST);
        // Giving the same name in the handshake makes her return as the same player; the list
        // stays at three below.
        anna.send(NAME_REQUEST, new SerializablePair("Anna", null));
        int reconnected = ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_RECONNECTED;
        // Boris and Anna both get the player_reconnected broadcast; Anna then gets a
        // you_reconnected pack with her old role, and then a PLAYER_NAME followed by a
        // PLAYER_ROLE_UPDATE for each of the three players.
        assertEquals("player_reconnected", boris.read(reconnected).getBroadcast());
        assertEquals("player_reconnected", anna.read(reconnected).getBroadcast());
        MessagePack role = anna.read(reconnected);
        assertEquals("you_reconnected", role.getBroadcast());
        assertEquals(annasRole.getMask(), ((Role) role.getMainObject()).getMask());
        for (int i = 0; i < 3; i++) {
            anna.read(PLAYER_NAME);
            Player player = (Player) anna.read(PLAYER_ROLE_UPDATE).getMainObject();
            assertEquals(DataCollection.getDataCollection().findPlayerByName(player.getName()).getRole().getMask(),
                    player.getRole().getMask());
        }
        // The waiting dialog closes, and Anna was not added a second time.
        waitFor(() -> !waiting.isShowing());
        assertEquals(3, DataCollection.getDataCollection().getPlayerList().size());
    }

    @Test
    public void backOnCardAsksToQuitAndQuitClosesTheRoom() throws Exception {
        RoomActivity room = createRoom();
        Peer anna = join("Anna");
        room.findViewById(R.id.addBot).performClick();
        CardActivity card = deal(room);

        // Back on the card shows the quit dialog at once; OK sends Anna a disconnect, drops the
        // advertisement and opens the start screen while the card finishes.
        card.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(card.getString(R.string.quit_game_text), shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", anna.read(DISCONNECTED_FROM_SERVER).getBroadcast());
        assertEquals(-1, advertisedPort("BigHost"));
        assertEquals(StartActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertTrue(card.isFinishing());
    }
}
