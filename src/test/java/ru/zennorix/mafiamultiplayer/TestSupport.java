package ru.zennorix.mafiamultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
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
            {"Tools.SoundManager", "mSoundManager"}, {"Tools.TextLog", "logger"},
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

    /** Starts the next activity asked for and not yet started, as the platform would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return startIntent(intent);
    }

    static Activity startIntent(Intent intent) {
        return launch(intent).get();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, as background threads post to it. The
     * night's timed waits only space its sounds, so they are cut short by interrupting them.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        await(condition, true);
    }

    /**
     * Waits for what background threads do, leaving the main looper alone: the host changes its
     * lists on socket threads, and a layout pass run meanwhile would see them half done.
     */
    static void poll(Callable<Boolean> condition) throws Exception {
        await(condition, false);
    }

    /**
     * The phone changes its lists on socket threads and then tells its screens by broadcast; the
     * main looper runs once they are told (and the broadcast is posted), so no layout pass sees a
     * list half done.
     */
    static void settle(int broadcasts) throws Exception {
        poll(() -> shadowOf(app()).getBroadcastIntents().size() >= broadcasts);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition, boolean idle) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            if (idle) shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().startsWith("ru.zennorix.mafiamultiplayer.GameProcess.")) {
                    thread.interrupt();
                }
            }
            Thread.sleep(20);
        }
    }

    /** The other phone's end of a room connection, speaking the project's MessagePack protocol. */
    static class Peer {
        final Socket socket;
        final ObjectOutputStream out;
        final List<MessagePack> received = Collections.synchronizedList(new ArrayList<>());
        volatile boolean closed;

        Peer(Socket socket) throws Exception {
            this.socket = socket;
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) received.add((MessagePack) in.readObject());
                } catch (Exception e) {
                    closed = true;
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(MessagePack pack) throws Exception {
            out.writeObject(pack);
            out.flush();
        }

        void send(int code, Object mainObject) throws Exception {
            send(new MessagePack(mainObject, null, new MessageMask(15, code)));
        }

        /** Waits for the first unread pack with this message code (-1: no mask) and takes it. */
        MessagePack read(int code) throws Exception {
            final MessagePack[] found = new MessagePack[1];
            poll(() -> {
                synchronized (received) {
                    for (MessagePack pack : received) {
                        if (pack.getMask() == null ? code == -1 : pack.getMask().getMessageCode() == code) {
                            found[0] = pack;
                            received.remove(pack);
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        }

        void close() throws Exception {
            socket.close();
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
