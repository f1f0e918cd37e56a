/*
 * Wraps the platform NsdManager for the DNS-SD service type SERVICE_TYPE. registerService
 * advertises this phone's room under the account's NSD user name at the given port, and tearDown
 * withdraws that advertisement. On the finding side, initializeNsd builds a fresh discovery
 * listener that adds found services to DataCollection's master list and removes lost ones by name;
 * discoverServices passes that listener, so initializeNsd must run first. resolveService looks up
 * a chosen room's host and port, saves it as the master and then sends the resolved broadcast.
 */
package ru.zennorix.mafiamultiplayer.Connectivity;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Master;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

/**
 * Advertises this phone's room and finds the rooms of others through Android's NsdManager.
 */
public class NsdHelper {
    /**
     * The same type is both advertised and searched for, so discovery finds only rooms of this
     * app.
     */
    public static final String SERVICE_TYPE = "_mafia._tcp.";
    private static final String TAG = "NsdHelper";

    private NsdManager mNsdManager;
    private NsdManager.RegistrationListener mRegistrationListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdServiceInfo mChosenServiceInfo;

    public NsdHelper() {
        // One NsdManager from the application context serves this helper for its whole life.
        mNsdManager = (NsdManager) BossApplication.boss().getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Stops a discovery still running, so discoverServices() can start a new one.
     */
    public void initializeNsd() {
        // Stops the old listener before a new one is made, so two discoveries never run side by
        // side.
        stopDiscovery();
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Found services are not resolved here; their host and port come later through
                // resolveService when one is chosen.
                DataCollection.getDataCollection().addToMasters(new Master(serviceInfo));
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                DataCollection dataCollection = DataCollection.getDataCollection();
                // Matches by service name and removes only the first match; the break also leaves
                // the loop before the list changes under the iterator.
                for (Master master : dataCollection.getMasterList()) {
                    if (master.getMasterName().equals(serviceInfo.getServiceName())) {
                        dataCollection.removeFromMasterList(master);
                        break;
                    }
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "Discovery failed: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "Stopping discovery failed: " + errorCode);
            }
        };
    }

    public void discoverServices() {
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stopDiscovery() {
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            // Clearing the field makes a second stopDiscovery or initializeNsd skip the stop call.
            mDiscoveryListener = null;
        }
    }

    public void registerService(int port) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        // The advertised name comes from the account, which is how other phones identify the room.
        serviceInfo.setServiceName(AccountManager.getInstance().getAccount().getUserNameForNsdService());
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                Log.d(TAG, "Service registered: " + info.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.d(TAG, "Registration failed: " + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                Log.d(TAG, "Service unregistered");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.d(TAG, "Unregistration failed: " + errorCode);
            }
        };
        // Registration completes asynchronously; its outcomes are only logged.
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    /**
     * Withdraws the advertisement, if one is up.
     */
    public void tearDown() {
        if (mRegistrationListener != null) {
            mNsdManager.unregisterService(mRegistrationListener);
            // Cleared so a second tearDown does not unregister again.
            mRegistrationListener = null;
        }
    }

    /**
     * When resolved, the room is saved as the connected master and "service_resolved" is sent.
     */
    public void resolveService(NsdServiceInfo serviceInfo) {
        mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                Log.d(TAG, "Resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                // Kept for getChosenServiceInfo; the master is saved before the broadcast, so
                // receivers already find it.
                mChosenServiceInfo = info;
                DataCollection dataCollection = DataCollection.getDataCollection();
                dataCollection.saveMaster(new Master(info));
                dataCollection.sendInformingIntent(Keys.SERVICE_RESOLVED_BROADCAST);
            }
        });
    }

    public NsdServiceInfo getChosenServiceInfo() {
        return mChosenServiceInfo;
    }
}
