/*
 * Lazily created singleton that ties service discovery to the socket connectors. On the room
 * creator, startConnector(FLAG_SERVERSIDE) builds the server connector, registerService then
 * advertises its local port, and unregisterService withdraws the service and closes the connector.
 * On a joining device, initializeServiceDiscovery starts discovery and resolveService resolves a
 * chosen room. startConnector(FLAG_CLIENTSIDE) then opens a client thread for the service the
 * helper has chosen.
 */
package ru.zennorix.mafiamultiplayer.Core;

import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import ru.zennorix.mafiamultiplayer.Connectivity.ClientSideConnector;
import ru.zennorix.mafiamultiplayer.Connectivity.NsdHelper;
import ru.zennorix.mafiamultiplayer.Connectivity.ServerSideConnector;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Master;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

public class ConnectionMaintainer {
    public static final int FLAG_SERVERSIDE = 10;
    public static final int FLAG_CLIENTSIDE = 11;

    private boolean mIsServiceRunning;

    private static ConnectionMaintainer mMaintainer;

    /**
     * Static, but assigned in the private constructor, which getMaintainer runs only while
     * mMaintainer is still null.
     */
    private static NsdHelper mNsdHelper;

    private ServerSideConnector sConnector;

    /**
     * Counts successful registrations and is never decreased, not even by unregisterService.
     */
    private int serviceRegisteredTimeCount = 0;

    //                        Constructor

    private ConnectionMaintainer(){
        mNsdHelper = new NsdHelper();
    }

    //                        Methods

    public static ConnectionMaintainer getMaintainer(){
        if(mMaintainer == null){
            mMaintainer = new ConnectionMaintainer();
        }

        return mMaintainer;
    }

    public void startConnector(int flag){
        // Any flag other than the two constants is ignored without effect.
        switch (flag){
            case FLAG_SERVERSIDE:
                sConnector = new ServerSideConnector();
                break;
            case FLAG_CLIENTSIDE:
                NsdServiceInfo service = getService();
                // The client connection runs on its own thread, so this call returns at once.
                Thread clientThread = new ClientSideConnector.ConnectionHandler(service);
                clientThread.start();
                break;
        }
    }

    public void registerService(){
        // A repeat call while the service is registered does nothing, so the counter rises once
        // per registration.
        if(isServiceRegistered()){
            return;
        }

        // Needs startConnector(FLAG_SERVERSIDE) to have run first; otherwise this only logs.
        if((sConnector != null) &&
                !mIsServiceRunning){
            //register the service
            mNsdHelper.tearDown();      //cancel any previous request
            mNsdHelper.registerService(sConnector.getLocalPort());
            mIsServiceRunning = true;
            serviceRegisteredTimeCount++;
        }else {
            Log.d(Keys.MAFIA_TAG, "ServerSocket isn't bound.");
        }

    }

    public boolean isServiceRegistered() {
        return mIsServiceRunning;
    }

    public NsdServiceInfo getService(){
        return mNsdHelper.getChosenServiceInfo();
    }

    public void resolveService(Master chosenMaster){
        NsdServiceInfo serviceInfo = chosenMaster.getServiceInfo();
        mNsdHelper.resolveService(serviceInfo);
    }

    public void unregisterService(){
        // After unregistering, mIsServiceRunning is false, so a later registerService can
        // advertise again.
        if(mNsdHelper != null){
            mNsdHelper.tearDown();
            mIsServiceRunning = false;
            if(sConnector != null)
                sConnector.tearDown();
        }
    }

    public int getServiceRegisteredTimeCount(){
        return serviceRegisteredTimeCount;
    }

    public void stopServiceDiscovery(){
        if(mNsdHelper != null){
            mNsdHelper.stopDiscovery();
        }
    }
    public void initializeServiceDiscovery(){
        // The helper is initialized before discovery starts.
        mNsdHelper.initializeNsd();
        mNsdHelper.discoverServices();
    }
}
