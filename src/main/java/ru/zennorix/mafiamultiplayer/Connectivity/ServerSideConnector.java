/*
 * Runs the host side of a game over TCP. A server socket on a system-chosen port accepts clients
 * on a background thread, and each connection gets its own handler thread. A handler sends a name
 * request and reads one reply. That reply either answers a probe, or registers a new player, or
 * restores a known one. The handler then reads packs in a loop and passes votes and kills to the
 * game processor. All handlers share the data collection, the game processor and the signal sender
 * through static fields. Registration is serialized by locking the data collection.
 */
package ru.zennorix.mafiamultiplayer.Connectivity;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameActionProcessor;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.Trash.SerializablePair;

import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.DISCONNECTED_FROM_SERVER;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.MAFIA_KILL_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.MAFIA_VOTE_TAG;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.NAME_REQUEST;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_DELETED;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_NAME;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_RECONNECTED;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.PLAYER_ROLE_UPDATE;
import static ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask.WAIT_PLAYER_RECONNECT;

public class ServerSideConnector{
    ServerSocket sSocket;
    public int localPort;
    private AcceptHandler mAcceptHandler;


    public ServerSideConnector() {
        try {
            // Port 0 lets the system pick a free port, and the next line records which port it
            // chose. If binding fails, the exception is printed and no accept thread is started.
            sSocket = new ServerSocket(0);
            setLocalPort(sSocket.getLocalPort());
            mAcceptHandler = new AcceptHandler(sSocket);
            mAcceptHandler.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only interrupts the accept thread. It does not close sSocket or any client connection.
     */
    public void tearDown(){
        mAcceptHandler.interrupt();
    }

    public void setLocalPort(int portNumber){
        localPort = portNumber;
    }

    public int getLocalPort(){
        return localPort;
    }

    /**
     * One instance serves one client socket on its own thread. Its per-connection state is the
     * streams, the socket, the bound Player and the name.
     */
    public static class ConnectionHandler extends Thread {
        /**
         * These three are static, so every handler shares them. Each constructor assigns them
         * again from the same singleton accessors.
         */
        private static DataCollection dataCollection;
        private static GameActionProcessor gameActionProcessor;
        private static SignalSender mSignalSender;
        private ObjectOutputStream out;
        private ObjectInputStream in;
        private Socket socket;
        private Player mPlayer;
        private String name;

        /**
         * Only stores the socket and fetches the singletons. No I/O happens until start() runs
         * run() on the new thread.
         */
        public ConnectionHandler(Socket socket) {
            this.socket = socket;
            this.dataCollection = DataCollection.getDataCollection();
            this.gameActionProcessor = GameActionProcessor.getGameActionProcessor();
            this.mSignalSender = SignalSender.getSender();
        }

        public void run() {
            try {
                // The output stream is created first because its constructor writes the stream
                // header. The ObjectInputStream constructor blocks until it reads the peer's
                // header, so a peer that creates its streams in the same order can finish its
                // setup.
                out = new ObjectOutputStream(socket.getOutputStream());
                in = new ObjectInputStream(socket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isAcceptedClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
                        }
                        return super.resolveClass(desc);
                    }
                };
                //requesting name
                MessagePack requestName = new MessagePack(
                        null,
                        null,
                        new MessageMask(RoleMasks.ALL, NAME_REQUEST)
                );
                out.writeObject(requestName);
                out.flush();
                //reading name
                MessagePack pack = (MessagePack) in.readObject();
                // A pack without a mask is a probe, not a join request. In the non-zero case the
                // host name is returned and the handler goes on into the message loop without
                // binding a player.
                if(pack.getMask() == null) {
                    //pack without mask: answer with an empty pack while the game state key is 0, otherwise with the host's user name
                    if (GameState.getGameState().getGameStateKey() == Keys.INVALID_ZERO) {
                        // No flush before return. The reply is sent only if closing the stream in
                        // finally flushes it.
                        out.writeObject(new MessagePack(null, null, null));
                        return;
                    } else {
                        out.writeObject(new MessagePack(
                                AccountManager.getInstance().getAccount().getUserName(),
                                null,
                                null
                        ));
                        out.flush();
                    }
                } else {
                    // The log call calls toString on the payload, so a masked pack with a null
                    // main object throws NullPointerException here.
                    Log.d(Keys.MAFIA_TAG, "Client sent his name " + pack.getMainObject().toString());
                    Log.d(Keys.MAFIA_TAG, pack.toString());
                    // Locks on the shared collection so that two clients joining at once cannot
                    // interleave the lookup, the stream storing and the name exchange.
                    synchronized (dataCollection) {
                        // Only NAME_REQUEST is handled. A masked reply with any other code
                        // registers nothing, and the handler goes straight to the message loop
                        // with mPlayer still null.
                        switch (pack.getMask().getMessageCode()) {
                            case NAME_REQUEST:
                                // The payload must be a SerializablePair whose first value is the
                                // name String and whose second is the picture bytes. Any other
                                // type throws ClassCastException, which no catch clause covers.
                                SerializablePair playerInfo = (SerializablePair) pack.getMainObject();
                                name = (String) playerInfo.first;
                                byte[] playerPic = (byte[]) playerInfo.second;
                                //player reconnects to the same server
                                if (!handlePlayerReconnect(name, out)) {
                                    //player connects to this server for the first time
                                    mPlayer = new Player(name, Player.Condition.IS_REAL_PLAYER);
                                    mPlayer.setProfilePicByteArray(playerPic);
                                    // New players start with NO_ROLE. The finally block uses this
                                    // to decide whether to drop the player when the connection
                                    // ends.
                                    mPlayer.setRole(new Role(RoleMasks.NO_ROLE, BossApplication.boss().getString(R.string.no_role)));
                                    //storing the player's output stream
                                    dataCollection.savePlayerOOS(name, out);
                                    //exchanging names and pictures between the new player and the known players
                                    for (Player player : dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.ALL)) {
                                        MessagePack existingPlayerName = new MessagePack(
                                                new SerializablePair(player.getName(), player.getProfilePicByteArray()),
                                                Keys.PLAYER_STATUS_CHANGED_BROADCAST,
                                                new MessageMask(RoleMasks.ALL, PLAYER_NAME));
                                        MessagePack newPlayerName = new MessagePack(
                                                new SerializablePair(name, playerPic),
                                                Keys.PLAYER_STATUS_CHANGED_BROADCAST,
                                                new MessageMask(RoleMasks.ALL, PLAYER_NAME));
                                        if (player.getOutputStream() != null) {
                                            player.getOutputStream().writeObject(newPlayerName);
                                            player.getOutputStream().flush();
                                        }
                                        out.writeObject(existingPlayerName);
                                        out.flush();
                                    }
                                    // The newcomer is added only after the loop, so it is absent
                                    // from the list and is not sent its own name.
                                    if (mPlayer != null) dataCollection.addToPlayers(mPlayer);
                                }

                                break;
                        }
                    }
                }

                //handling incoming messages
                MessagePack receivedMessagePack;
                // Ends only when readObject throws. A client closing its socket, a rejected class
                // or disconnect() all lead here, and control goes to the finally block.
                while (true) {
                    receivedMessagePack = (MessagePack) in.readObject();
                    // Each pack must carry a mask. Codes without a case are read and ignored.
                    switch (receivedMessagePack.getMask().getMessageCode()) {
                        case PLAYER_DELETED:
                            deletePlayer();
                            break;

                        case MAFIA_VOTE_TAG:
                            String playerName = (String) receivedMessagePack.getMainObject();
                            // The name must match a known player. Votes are counted on the Player
                            // object before calculateVotes reads the totals.
                            Player player = dataCollection.findPlayerByName(playerName);
                            player.incrementSuspectedCount();
                            player.incrementVotesAgainst();
                            Log.d(Keys.MAFIA_TAG, "Vote against: " + playerName);
                            gameActionProcessor.calculateVotes();
                            break;

                        case MAFIA_KILL_TAG:
                            String killedPlayerName = (String) receivedMessagePack.getMainObject();
                            Player killedPlayer = dataCollection.findPlayerByName(killedPlayerName);
                            // Passes the named target to the game processor's role-move step.
                            gameActionProcessor.runRoleMoveActionStep(killedPlayer);
                            break;
                    }
                }

            } catch (IOException io) {
                io.printStackTrace();
            } catch (ClassNotFoundException cnf) {
                cnf.printStackTrace();

            } finally {
                // Handlers that never bound a player only close their streams. A player still
                // without a role is removed from the game. A player that has a role is kept, and a
                // reconnect wait is announced.
                if(mPlayer != null){
                    if(mPlayer.getRole().getMask() == RoleMasks.NO_ROLE) {
                        dataCollection.deletePlayer(mPlayer);
                    } else {
                        waitForPlayer();
                    }
                }
                try {
                    socket.close();
                    // Any IOException while closing is ignored, so the method always ends quietly.
                    out.close();
                    if (in != null) in.close();
                } catch (IOException io) {
                }
            }
        }

        private void sendIntent(Intent intent){
            BossApplication.boss().sendBroadcast(intent);
        }

        /**
         * Allows the app's own classes, a few boxed primitives with their common superclass,
         * String, and "[B", which is the JVM name for byte[]. Every other class, including
         * collections, is rejected.
         */
        private static boolean isAcceptedClass(String className){
            return className.startsWith("ru.zennorix.mafiamultiplayer.")
                    || className.equals("java.lang.String")
                    || className.equals("java.lang.Number")
                    || className.equals("java.lang.Integer")
                    || className.equals("java.lang.Long")
                    || className.equals("java.lang.Boolean")
                    || className.equals("[B");
        }

        /**
         * Closing the socket makes a blocked readObject in run() throw. That ends the loop and
         * runs the finally block.
         */
        public void disconnect(){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Announces the pause twice: once as a pack passed to the signal sender, and once as a
         * local broadcast intent in this app.
         */
        private void waitForPlayer(){
            MessagePack pack = new MessagePack(null, Keys.WAIT_PLAYER_RECONNECT_BROADCAST, new MessageMask(RoleMasks.ALL, WAIT_PLAYER_RECONNECT));
            SignalSender.getSender().sendMessage(pack);
            sendIntent(new Intent(Keys.WAIT_PLAYER_RECONNECT_BROADCAST));
        }

        /**
         * Only real players are searched. A name already held by one is treated as that player
         * coming back, and that player's stream is replaced with out. On a match it sets mPlayer
         * and returns true, and it stops at the first match. It returns true even if the writes to
         * the client fail.
         */
        private boolean handlePlayerReconnect(String reconnectingPlayerName, ObjectOutputStream out){
            boolean playerReconnected = false;
            // Two separate queries. Only real players can reconnect, but the client is sent every
            // player, whatever its condition.
            ArrayList<Player> realPlayers = dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.IS_REAL_PLAYER);
            ArrayList<Player> allPlayers = dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.ALL);
            for(Player player : realPlayers){
                if(player.getName().equals(reconnectingPlayerName)){
                    mPlayer = player;
                    playerReconnected = true;
                    dataCollection.resetPlayerOutputStream(player.getName(), out);
                    MessagePack pack = new MessagePack(null, Keys.PLAYER_RECONNECTED_BROADCAST, new MessageMask(RoleMasks.ALL, PLAYER_RECONNECTED));
                    SignalSender.getSender().sendMessage(pack);
                    try {
                        //sending role to the player
                        out.writeObject(
                                new MessagePack(player.getRole(),
                                        Keys.RECONNECT_SUCCESSFUL,
                                        new MessageMask(RoleMasks.ALL, PLAYER_RECONNECTED))
                        );
                        //resending all players to reconnected player
                        for(Player knownPlayer : allPlayers) {
                            out.writeObject(
                                    new MessagePack(
                                        new SerializablePair(knownPlayer.getName(), knownPlayer.getProfilePicByteArray()),
                                        Keys.PLAYER_STATUS_CHANGED_BROADCAST,
                                        new MessageMask(RoleMasks.ALL, PLAYER_NAME)
                                    )
                            );
                            out.writeObject(
                                    new MessagePack(
                                            knownPlayer,
                                            Keys.PLAYER_STATUS_CHANGED_BROADCAST,
                                            new MessageMask(RoleMasks.ALL, PLAYER_ROLE_UPDATE)
                                    )
                            );
                        }
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sendIntent(new Intent(Keys.PLAYER_RECONNECTED_BROADCAST));
                    break;
                }
            }
            return playerReconnected;
        }



        /**
         * dataCollection is static and is set only when a handler is constructed, so it is null
         * until the first client connects. Every real player with a stream is told the server is
         * gone, and that stream is then closed.
         */
        public static void tearDown(){
            if(dataCollection != null) {
                for (Player player : dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.IS_REAL_PLAYER)) {
                    try {
                        MessagePack pack = new MessagePack(null, Keys.DISCONNECTED_FROM_SERVER_BROADCAST, new MessageMask(RoleMasks.ALL, DISCONNECTED_FROM_SERVER));
                        if(player.getOutputStream() != null) {
                            player.getOutputStream().writeObject(pack);
                            player.getOutputStream().flush();
                            player.getOutputStream().close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


            /**
             * Removes this handler's player first, then tells each remaining real player the name.
             * A player whose stream is null causes a NullPointerException that is caught and
             * printed, so the other players are still told.
             */
            public void deletePlayer(){
                if(mPlayer != null) {
                    dataCollection.deletePlayer(mPlayer);
                    for (Player player : dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.IS_REAL_PLAYER)) {
                        MessagePack playerDeleted = new MessagePack(mPlayer.getName(), Keys.PLAYER_STATUS_CHANGED_BROADCAST, new MessageMask(RoleMasks.ALL, PLAYER_DELETED));
                        try {
                            player.getOutputStream().writeObject(playerDeleted);
                            player.getOutputStream().flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException npe){
                            npe.printStackTrace();
                        }
                    }
                }
            }

    }

    /**
     * Accepts clients without end and gives each socket its own ConnectionHandler thread. An
     * IOException from accept, such as when the server socket is closed, ends the loop.
     */
    private static class AcceptHandler extends Thread{
        private ServerSocket mSocket;

        public AcceptHandler(ServerSocket socket){
            mSocket = socket;
        }

        public void run(){
            try {
                while (true) {
                    new ConnectionHandler(mSocket.accept()).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


}
