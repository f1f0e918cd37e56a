/*
 * Holds one game host as a joining device sees it. It is built either from a discovered network
 * service, taking the service name as its name, or from a bare name, which marks it as a
 * reconnect. The connection object is attached later through saveServer.
 */
package ru.zennorix.mafiamultiplayer.PlayerRoles;

import android.net.nsd.NsdServiceInfo;

import ru.zennorix.mafiamultiplayer.Connectivity.Server;

public class Master {
    private String name;
    private NsdServiceInfo mInfo;
    private Server mServer;
    private int dAddress;
    private boolean mFlagReconnect;

    public Master(NsdServiceInfo info){
        mInfo = info;
        name = info.getServiceName();
    }

    public Master(String name){
        this.name = name;
        mFlagReconnect = true;
    }

    public boolean isReconnect(){
        return mFlagReconnect;
    }
    public void setMasterName(String name){
        this.name = name;
    }
    public String getMasterName(){
        return name;
    }
    public NsdServiceInfo getServiceInfo(){
        return mInfo;
    }
    public void saveServer(Server server){
        mServer = server;
    }
    public Server getServer(){
        return mServer;
    }
}
