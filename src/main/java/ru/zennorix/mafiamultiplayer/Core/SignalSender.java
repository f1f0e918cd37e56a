/*
 * Lazily created singleton that writes MessagePack objects to the ObjectOutputStreams kept in the
 * shared DataCollection. sendMessage sends one pack to each eligible real player. sendArrayMessage
 * splits a list payload so each player gets the element at their own position, and sendMsgToServer
 * writes to the client's saved stream to the room creator. sendMessageToRoomCreator carries no
 * payload and only broadcasts an intent named by the pack's broadcast action.
 */
package ru.zennorix.mafiamultiplayer.Core;

import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;

public class SignalSender {
    public static final int FLAG_SERVERSIDE = 10;
    public static final int FLAG_CLIENTSIDE = 11;

    private static SignalSender mSender; //mSender instance

    private DataCollection dataCollection;

    //                           Constructor

    private SignalSender(){
        dataCollection = DataCollection.getDataCollection();
    }

    //                         Methods

    public static SignalSender getSender(){
        if(mSender == null){
            mSender = new SignalSender();
        }

        return mSender;
    }

    public void sendMessage(MessagePack msgPck){
        // Players are filtered by every role and by the real-player condition; bot entries are
        // left out.
        ArrayList<Player> players = dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.IS_REAL_PLAYER);
        for (Player p : players){
            if(p.isEligibleToReceiveMessage(msgPck.getMask())){
                send(p.getOutputStream(), msgPck);
            }
        }
    }

    public void sendArrayMessage(MessagePack msgPck){
        // Unchecked cast: the main object must be an ArrayList with an element for every index
        // reached, or get(i) throws IndexOutOfBoundsException.
        ArrayList<Object> arrayObj = (ArrayList<Object>)msgPck.getMainObject();

        // Uses Condition.ALL so indexes follow the full player list. Example: with players A, B, C
        // and the array x, y, z, if B is ineligible then A gets x, C gets z, and y is never sent.
        ArrayList<Player> players = dataCollection.getRolePlayerList(RoleMasks.ALL, Player.Condition.ALL);

        ObjectOutputStream os;
        MessagePack pack;

        // each player receives the element of the array at its own index
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            if (p.isEligibleToReceiveMessage(msgPck.getMask())){
                os = p.getOutputStream();
                // The new pack keeps the original broadcast and mask, with only the payload
                // narrowed.
                pack = new MessagePack(arrayObj.get(i), msgPck.getBroadcast(), msgPck.getMask());
                send(os, pack);
            }
        }
    }

    private void send(ObjectOutputStream out, MessagePack msgPck){
        // A player with no stored stream is skipped. A write failure is printed and not rethrown,
        // so the remaining players still receive their packs.
        if(out != null){
            try{
                out.writeObject(msgPck);
                out.flush();

            }catch (IOException ioe){
                ioe.printStackTrace();
            }
        }

    }

    public void sendMessageToRoomCreator(MessagePack msgPck) {
        // The pack's payload is not attached; receivers learn only the action.
        Intent intent = new Intent(msgPck.getBroadcast());

        BossApplication.boss().sendBroadcast(intent);
    }

    public void sendMsgToServer(MessagePack msgPck){
        try {
            // Depends on saveServerOS having stored the stream earlier. On an IOException the pack
            // is dropped after printing the error.
            ObjectOutputStream serverOS = dataCollection.getServerOutStream();
            serverOS.writeObject(msgPck);
            serverOS.flush();

        }catch (IOException io){
            io.printStackTrace();
        }
    }
}
