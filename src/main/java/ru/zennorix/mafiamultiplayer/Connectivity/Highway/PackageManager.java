/*
 * Writes a MessagePack to a stream that is given once, when the manager is built. It flushes after
 * each write so the pack leaves at once. An IOException is only printed, so callers never learn
 * that a send failed.
 */
package ru.zennorix.mafiamultiplayer.Connectivity.Highway;

import java.io.IOException;
import java.io.ObjectOutputStream;

import ru.zennorix.mafiamultiplayer.Data.DataCollection;

public class PackageManager {
    private DataCollection dataCollection;
    private ObjectOutputStream mOutputStream;

    public PackageManager(ObjectOutputStream outputStream){
        this.mOutputStream = outputStream;
        dataCollection = DataCollection.getDataCollection();
    }

    /**
     * A failed write prints its stack trace and returns normally, so the caller cannot tell that
     * the pack was not sent.
     */
    public void sendPackage(MessagePack msgPack){
        try {
            mOutputStream.writeObject(msgPack);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
