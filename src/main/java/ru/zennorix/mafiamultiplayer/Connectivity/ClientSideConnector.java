/*
 * Connects this phone as a player to a room host over a TCP socket that carries serialized
 * MessagePack objects. A ConnectionHandler thread opens the socket, stores it in the shared
 * mSocket and stores its output stream in DataCollection, then reads packs in a loop.
 * handleMessage updates DataCollection first and only then sends the pack's broadcast, so screens
 * that react find the data in place. When a read fails, the thread retries once a second until
 * RECONNECT_TIMEOUT passes, unless mIsClosing is set or the game state key is INVALID_ZERO.
 * tearDown sets that flag and closes the socket; heartbeat is a separate short probe of a saved
 * room.
 */
package ru.zennorix.mafiamultiplayer.Connectivity;

import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.PackageManager;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Master;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.Trash.SerializablePair;

import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.DISCONNECTED_FROM_SERVER;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.NAME_REQUEST;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_CHOSEN;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_DELETED;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_KILLED_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_NAME;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_RECONNECTED;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_ROLE_UPDATE;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.REVOTE_PLAYERS;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.ROLE;

/**
 * Client half of the room protocol: talks to the room creator's ServerSideConnector.
 */
public class ClientSideConnector {
    /**
     * Milliseconds counted from the first failed attempt of an outage, so a dropped game gets
     * about 35 one-second waits between attempts before the thread gives up.
     */
    private static final long RECONNECT_TIMEOUT = 35000;

    /**
     * The socket of the running ConnectionHandler, read by tearDown on other threads; volatile so
     * a change made by one thread is seen by the other, and null while no connection is open.
     */
    private static volatile Socket mSocket;
    /**
     * Set when this player leaves or the room closes, so a dropped connection is not retried.
     */
    private static volatile boolean mIsClosing;

    /**
     * Tells the server this player leaves and closes the connection, if there is one.
     */
    public static void tearDown() {
        // Reads the field once, so the null check and the close act on the same socket even if the
        // handler thread clears mSocket in between.
        Socket socket = mSocket;
        if (socket == null) {
            return;
        }
        // The flag is raised before the close because closing makes the handler's readObject
        // throw; the handler then sees the flag and stops instead of starting a reconnect.
        mIsClosing = true;
        mSocket = null;
        // The PLAYER_DELETED pack carries this player's name and is sent before the socket is
        // closed, so it can still reach the host.
        SignalSender.getSender().sendMsgToServer(new MessagePack(
                AccountManager.getInstance().getAccount().getUserName(), null, new MessageMask(RoleMasks.ALL, PLAYER_DELETED)));
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the saved server whether a game is on there. If so, its room is offered for
     * reconnecting.
     */
    public static boolean heartbeat(Server server) {
        // Uses its own short-lived socket and leaves mSocket alone. The server opens with a name
        // request; answering with an all-null pack instead of a name makes the server reply with
        // the host's name when a game is on, or a null main object when none is.
        try {
            Socket socket = new Socket(server.getHost(), server.getPort());
            try {
                // The output stream is built and flushed before the input stream because
                // ObjectInputStream's constructor blocks until it reads the peer's stream header;
                // if both ends built their input first, both would wait forever.
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                // the server's name request
                in.readObject();
                new PackageManager(out).sendPackage(new MessagePack(null, null, null));
                Object hostName = ((MessagePack) in.readObject()).getMainObject();
                // A null name means no game is running there, so no master is saved and the room
                // is not offered.
                if (hostName == null) {
                    return false;
                }
                // Saving the host as master is what lets the room be listed for reconnecting.
                DataCollection.getDataCollection().saveMaster(new Master((String) hostName));
                return true;
            } finally {
                // Closes the socket on every path, including both returns above.
                socket.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // Any connection, stream or class failure counts as "no game on".
            return false;
        }
    }

    /**
     * Runs one connection to a room, built either from a resolved NSD service or from a saved
     * Server.
     */
    public static class ConnectionHandler extends Thread {
        private InetAddress mHost;
        private int mPort;
        private DataCollection dataCollection = DataCollection.getDataCollection();

        public ConnectionHandler(NsdServiceInfo serviceInfo) {
            this(serviceInfo.getHost(), serviceInfo.getPort());
        }

        public ConnectionHandler(Server server) {
            this(server.getHost(), server.getPort());
        }

        private ConnectionHandler(InetAddress host, int port) {
            mHost = host;
            mPort = port;
        }

        /**
         * A connection that drops during a game is tried again until it answers or
         * RECONNECT_TIMEOUT passes.
         */
        public void run() {
            // Cleared at start so a closing flag left by an earlier session does not stop this one
            // at its first failure.
            mIsClosing = false;
            // A deadline of zero means no outage is in progress.
            long deadline = 0;
            Socket socket = null;
            while (true) {
                try {
                    socket = new Socket(mHost, mPort);
                    mSocket = socket;
                    // A successful connect resets the outage, so a later drop gets a fresh
                    // 35-second window.
                    deadline = 0;
                    // listen only ever leaves by exception, so the code after this try always runs
                    // after the connection failed or was closed.
                    listen(socket);
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // Ends the loop without retrying when this player left, the room closed, or the
                // game state key is INVALID_ZERO; only drops with any other state key are retried.
                if (mIsClosing || GameState.getGameState().getGameStateKey() == Keys.INVALID_ZERO) {
                    break;
                }
                // Only the first failure of an outage sets the deadline and tells the screens
                // once. Example: a drop at time T sets the deadline to T+35000, and attempts then
                // follow about every second until one connects or the clock passes T+35000.
                if (deadline == 0) {
                    deadline = System.currentTimeMillis() + RECONNECT_TIMEOUT;
                    dataCollection.sendInformingIntent(Keys.CONNECTION_LOST_RECONNECT_ATTEMPT);
                }
                if (System.currentTimeMillis() > deadline) {
                    break;
                }
                try {
                    sleep(1000);
                } catch (InterruptedException ie) {
                    // An interrupt ends the retrying at once.
                    break;
                }
            }
            // a newer connection may have taken its place
            if (mSocket == socket) {
                mSocket = null;
            }
        }

        private void listen(Socket socket) throws IOException, ClassNotFoundException {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            // Saving the output stream lets other code send to the server over this connection.
            dataCollection.saveServerOS(out);
            while (true) {
                handleMessage((MessagePack) in.readObject(), out);
            }
        }

        /**
         * DataCollection is filled before the pack's broadcast tells the screens.
         */
        private void handleMessage(MessagePack pack, ObjectOutputStream out) {
            // The broadcast starts as the pack's own; some cases below replace it to fit this
            // player.
            Object mainObject = pack.getMainObject();
            String broadcast = pack.getBroadcast();
            Account account = AccountManager.getInstance().getAccount();
            switch (pack.getMask().getMessageCode()) {
                case NAME_REQUEST:
                    // Answers the server's name request with a SerializablePair of user name and
                    // profile picture bytes.
                    new PackageManager(out).sendPackage(new MessagePack(
                            new SerializablePair(account.getUserName(), account.getProfilePicBytes()),
                            null, new MessageMask(RoleMasks.ALL, NAME_REQUEST)));
                    break;
                case PLAYER_NAME:
                    SerializablePair playerInfo = (SerializablePair) mainObject;
                    // A name already in the list is skipped, so a player announced twice is listed
                    // once.
                    if (dataCollection.findPlayerByName((String) playerInfo.first) == null) {
                        Player player = new Player((String) playerInfo.first, Player.Condition.IS_REAL_PLAYER);
                        player.setProfilePicByteArray((byte[]) playerInfo.second);
                        dataCollection.addToPlayers(player);
                    }
                    break;
                case PLAYER_DELETED:
                    dataCollection.removePlayer((String) mainObject);
                    break;
                case ROLE:
                    dataCollection.saveRole((Role) mainObject);
                    break;
                case PLAYER_ROLE_UPDATE:
                    // The pack's Player carries the role to set on the matching list entry.
                    dataCollection.setPlayerRole((Player) mainObject);
                    break;
                case REVOTE_PLAYERS:
                    // The main object is cast to a list of players without a type check; this list
                    // holds the suspects of a revote.
                    dataCollection.saveSuspects((ArrayList<Player>) mainObject);
                    break;
                case PLAYER_CHOSEN:
                    Player chosenPlayer = (Player) mainObject;
                    dataCollection.setChosenPlayer(chosenPlayer);
                    // The chosen player is saved first and then removed from the list, so screens
                    // can still show who was chosen.
                    dataCollection.removePlayer(chosenPlayer);
                    if (account.isMe(chosenPlayer.getName())) {
                        broadcast = Keys.YOU_WERE_CHOSEN_BROADCAST;
                    }
                    break;
                case PLAYER_KILLED_TAG:
                    String killedName = (String) mainObject;
                    // When this phone is the one killed, the killed player is not saved and its
                    // own broadcast is used instead; either way the player leaves the list.
                    if (account.isMe(killedName)) {
                        broadcast = Keys.YOU_WERE_KILLED_BROADCAST;
                    } else {
                        dataCollection.setKilledPlayer(killedName);
                        broadcast = Keys.PLAYER_WAS_KILLED_BROADCAST;
                    }
                    dataCollection.removePlayer(dataCollection.findPlayerByName(killedName));
                    break;
                case DISCONNECTED_FROM_SERVER:
                    // The room is closing, so the socket loss that follows ends the handler
                    // without a reconnect attempt.
                    mIsClosing = true;
                    break;
                case PLAYER_RECONNECTED:
                    // only the player who came back gets its role
                    if (mainObject != null) {
                        // Setting the role and moving the state key off INVALID_ZERO to
                        // STATE_START also means later drops will be retried by run.
                        dataCollection.setRole((Role) mainObject);
                        if (GameState.getGameState().getGameStateKey() == Keys.INVALID_ZERO) {
                            GameState.getGameState().setGameStateKey(Keys.STATE_START);
                        }
                    }
                    break;
            }
            // Packs with no broadcast update data silently.
            if (broadcast != null) {
                dataCollection.sendInformingIntent(broadcast);
            }
        }
    }
}
