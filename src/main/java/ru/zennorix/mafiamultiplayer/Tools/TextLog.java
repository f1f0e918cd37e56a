/*
 * Writes tagged messages, with any stack trace, to rotating text files in user storage through a
 * java.util.logging Logger. initializeLogger attaches the file handler; log formats into one
 * shared buffer and records at SEVERE.
 */
package ru.zennorix.mafiamultiplayer.Tools;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;

public class TextLog {

    private static final StringBuffer mStringBuffer = new StringBuffer(1000);

    private static Logger logger = null;

    /**
     * Rotates through up to 10 files of about 100000 bytes each and appends to existing ones; %g
     * is the file generation. log() needs this to have run first.
     */
    public static void initializeLogger() {
        try {
            logger = Logger.getLogger(BossApplication.class.getSimpleName());
            String filePattern = BossApplication.boss().getUserStoragePath() + "/mafiagame_log.%g.txt";
            // If creating the handler throws, the IOException is swallowed; because logger is
            // already set, records then reach only the parent handlers.
            FileHandler fHandler = new FileHandler(filePattern, 100000, 10, true);
            fHandler.setFormatter(new SimpleFormatter());
            logger.addHandler(fHandler);
        } catch (IOException io) {}
    }

    /**
     * Synchronized because each call clears and refills the single static buffer. Example:
     * log("Net", "lost", null) records <TAG>Net</TAG> <MESSAGE>lost</MESSAGE> followed by a
     * newline.
     */
    public static synchronized void log(String tag, String message, Throwable throwable) {
        mStringBuffer.setLength(0);
        mStringBuffer.append("<TAG>").append(tag).append("</TAG>").append(" ").append("<MESSAGE>").
                append(message).append("</MESSAGE>").append("\n");
        if (throwable != null) {
            final String stackTrace = Log.getStackTraceString(throwable);
            mStringBuffer.append(stackTrace);
            mStringBuffer.append("\r\n");
        }
        logger.severe(mStringBuffer.toString());
    }

    private static File getLogFile() {
        return new File(BossApplication.boss().getUserStoragePath(), "mafia_logs.html");
    }
}
