/*
 * Bundles one message for the object stream: a payload object, a broadcast string, and the
 * MessageMask that identifies the message. The payload must itself be serializable. On the server
 * it must also be a class that ServerSideConnector's allow-list accepts.
 */
package ru.zennorix.mafiamultiplayer.Connectivity.Highway;

import java.io.Serializable;

public class MessagePack implements Serializable{
    static final long serialVersionUID = -8178766816080192317L;

    /**
     * Holds the payload. It is a String, a SerializablePair of name and picture bytes, a Role or a
     * Player, depending on the message code.
     */
    private Object mainObject;
    /**
     * In the server code this holds a Keys constant, such as a broadcast action name.
     */
    private String mBroadcast;
    private MessageMask mMask;

    public MessagePack(Object parcel, String broadcast, MessageMask mask){
        mainObject = parcel;
        mBroadcast = broadcast;
        mMask = mask;
    }

    public Object getMainObject(){
        return mainObject;
    }

    public String getBroadcast(){
        return mBroadcast;
    }

    public MessageMask getMask(){
        return mMask;
    }
}
