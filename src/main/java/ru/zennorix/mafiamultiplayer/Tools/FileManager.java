/*
 * Builds files under the app's user storage path and overwrites them with text.
 */
package ru.zennorix.mafiamultiplayer.Tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;

public class FileManager {

    /**
     * Only the path is built; nothing exists on disk until something writes to it.
     */
    public static File createTextFile(String fileName) {
        return new File(BossApplication.boss().getUserStoragePath(), fileName);
    }

    public static void writeTextToFile(File fileToWriteTo, String textToWrite) {
        BufferedWriter bufferedWriter;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(fileToWriteTo));
            bufferedWriter.write(textToWrite);
            bufferedWriter.close();
        } catch (IOException ioe) {
            // Errors are printed and swallowed, so callers get no failure signal.
            ioe.printStackTrace();
        }
    }
}
