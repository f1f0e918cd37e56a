package ru.zennorix.mafiamultiplayer.Connectivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

import ru.zennorix.mafiamultiplayer.Tools.FileManager;

/**
 * The room this phone last played in: its host, port and name, kept for reconnecting.
 */
public class Server {
    private InetAddress mHost;
    private int mPort;
    private String mName;

    public Server(InetAddress host, int port, String name) {
        mHost = host;
        mPort = port;
        mName = name;
    }

    public InetAddress getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Saves and restores the room in a text file of the storage folder, one value a line.
     */
    public static class ServerSocket {
        private static final String FILE_NAME = "saved_server.txt";

        public static void saveServerInfoToFile(InetAddress host, int port, String serviceName) {
            FileManager.writeTextToFile(FileManager.createTextFile(FILE_NAME),
                    host.getHostAddress() + "\n" + port + "\n" + serviceName);
        }

        /**
         * @return the saved room, or null when none is saved
         */
        public static Server restoreServer() {
            File file = FileManager.createTextFile(FILE_NAME);
            if (!file.exists()) {
                return null;
            }
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    return new Server(InetAddress.getByName(reader.readLine()),
                            Integer.parseInt(reader.readLine()), reader.readLine());
                } finally {
                    reader.close();
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
