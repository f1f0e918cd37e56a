package ru.zennorix.mafiamultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;

/** One process is one phone: the tests start each from fresh singletons and play the other phone. */
final class TestSupport {
    private TestSupport() {}

    /** Drops every singleton, so the next test's application starts them anew. */
    static void resetSingletons() throws Exception {
        String p = "ru.zennorix.mafiamultiplayer.";
        String[][] fields = {
            {"Data.DataCollection", "mDataColl"}, {"Account.AccountManager", "mAccountManager"},
            {"PlayerRoles.MyDevice", "instance"}, {"GameProcess.GameState", "mGameState"},
            {"Core.SignalSender", "mSender"}, {"Core.ConnectionMaintainer", "mMaintainer"},
            {"GameProcess.GameActionProcessor", "gameActionProcessor"}, {"Tools.Calculator", "mCalculator"},
            {"Tools.SoundManager", "mSoundManager"},
            {"UserInterface.DataHolders.CardActivityDataHolder", "mInstance"},
            {"Connectivity.ServerSideConnector$ConnectionHandler", "dataCollection"},
            {"Connectivity.ClientSideConnector", "mSocket"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(p + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Starts the activity the given one asked for last, as the platform would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return startIntent(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity startIntent(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as background threads post to it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The other phone's end of a room connection, speaking the project's MessagePack protocol. */
    static class Peer {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;

        Peer(Socket socket) throws Exception {
            this.socket = socket;
            socket.setSoTimeout(60000);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        }

        void send(MessagePack pack) throws Exception {
            out.writeObject(pack);
            out.flush();
        }

        /** Reads packs until one with this message code comes, keeping the main looper going. */
        MessagePack read(int code) throws Exception {
            while (true) {
                MessagePack pack = (MessagePack) in.readObject();
                if (pack.getMask() != null && pack.getMask().getMessageCode() == code) return pack;
            }
        }

        void close() throws Exception {
            socket.close();
        }
    }

    static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
