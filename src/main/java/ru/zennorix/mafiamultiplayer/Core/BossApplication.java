/*
 * Application entry point. It stores itself statically for boss(), becomes the process-wide
 * default uncaught exception handler, creates the player info folder on external storage, starts
 * the text logger and sets up the user account. On a crash it logs the throwable, unregisters the
 * hosted service and tears down server connections if this device created the room, then forwards
 * the crash to the previously installed handler.
 */
package ru.zennorix.mafiamultiplayer.Core;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Connectivity.ServerSideConnector;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.Tools.TextLog;

public class BossApplication extends Application implements Thread.UncaughtExceptionHandler {
    private static BossApplication _bossInstance;

    Thread.UncaughtExceptionHandler oldHandler;

    private AccountManager mAccountManager;

    @Override
    public void onCreate() {
        super.onCreate();
        _bossInstance = this;
        // The previous handler is saved before the replacement so that crashes can still be passed
        // on to it afterwards.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        createPlayersInfoStorageFolder();

        TextLog.initializeLogger();

        initUserAccount();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        TextLog.log("CRASH", "Application crashed", throwable);
        if(MyDevice.getInstance().isRoomCreator()) {
            ConnectionMaintainer.getMaintainer().unregisterService();
            ServerSideConnector.ConnectionHandler.tearDown();
        }

        // Forwarding keeps the earlier crash behaviour. With no earlier handler, the method simply
        // returns after cleanup.
        if(oldHandler != null)
            oldHandler.uncaughtException(thread, throwable);
    }

    private void initUserAccount(){
        mAccountManager = AccountManager.getInstance();

        // A new Account is created only when none is loaded and isAccountExists reports true.
        if((mAccountManager.getAccount() == null) && mAccountManager.isAccountExists()){
            mAccountManager.createAccount(new Account());
        }
    }

    private void createPlayersInfoStorageFolder(){
        Log.d("Creating folder", "Folder path = " + getUserStoragePath());
        File folder = new File(getUserStoragePath()); //folder name
        // Starts as true, so an existing folder counts as success. The error message is logged
        // only when mkdirs fails.
        boolean wasFolderCreated = true;

        if(!folder.exists())
        {
            wasFolderCreated = folder.mkdirs();
        }

        if(wasFolderCreated)
        {
            Log.d("Creating folder", "Folder created successfully");
        }
        else
        {
            Log.d("Creating folder","An error occurred, folder was not created or it already exists");
        }
    }
    //                            Methods

    public String getUserStoragePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/MafiaMultiplayer";
    }

    public static BossApplication boss() {
        return _bossInstance;
    }

}
