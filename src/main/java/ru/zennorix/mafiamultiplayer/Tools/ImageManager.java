/*
 * Moves images between URLs, the user storage folder, the device gallery, byte arrays and
 * drawables. Download methods return null instead of throwing. saveUserProfilePicture chains
 * download, JPEG save and drawable conversion. The static byte helpers read profile_picture.jpg
 * for sending and turn received bytes back into a bitmap, as Player does.
 */
package ru.zennorix.mafiamultiplayer.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;

public class ImageManager {

    private BossApplication boss;

    public ImageManager() {
        boss = BossApplication.boss();
    }

    public Drawable getDrawableFromURL(String url, String name) {
        Drawable drawable = null;
        try {
            // Any failure, including content that is not an InputStream, is swallowed and yields
            // null.
            InputStream is = (InputStream) new URL(url).getContent();
            drawable = Drawable.createFromStream(is, name);
            is.close();
        } catch (Exception e) {}
        return drawable;
    }

    public Bitmap getBitmapFromURL(String imageUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Drawable convertBitmapToDrawable(Bitmap bitmapToConvert) {
        return new BitmapDrawable(BossApplication.boss().getResources(),
                bitmapToConvert);
    }

    public boolean saveBitmapToAFolder(Bitmap bitmapToSave, String fileName) {
        File file = new File(BossApplication.boss().getUserStoragePath(), fileName + ".jpg");
        if (file.exists()) file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. A false result is only logged, and the
            // method still reports success.
            if(bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, out)){
                Log.d("Compressing bitmap", "CompressedSuccessfully");
            }
            else{
                Log.d("Compressing bitmap", "Compression failed");
            }
            out.flush();
            // The saved file is also copied into the shared MediaStore images collection, with the
            // file name as title and description.
            MediaStore.Images.Media.insertImage(BossApplication.boss().getContentResolver(),
                    file.getPath(), file.getName(), file.getName());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Because this return sits in finally, it replaces the true already chosen in the
                // try block.
                e.printStackTrace();
                // A failed close counts as a failed save
                return false;
            }
        }
    }

    public Drawable saveUserProfilePicture(String url, String fileName) {
        // If the download fails, the bitmap is null, so compress throws inside the save's try
        // block and the save returns false; that result is ignored here.
        Bitmap userPicBmp = getBitmapFromURL(url);
        saveBitmapToAFolder(userPicBmp, fileName);
        return convertBitmapToDrawable(userPicBmp);
    }

    public Drawable getUserPicFromInternalStorage(String fileName) {
        // The name is used as given; unlike saveBitmapToAFolder, no .jpg is appended.
        return convertBitmapToDrawable(getBitmapUserPicFromStorage(fileName));
    }

    public Bitmap getBitmapUserPicFromStorage(String fileName) {
        File image = new File(BossApplication.boss().getUserStoragePath(), fileName);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
    }

    private static File getUserPicFile() {
        return new File(BossApplication.boss().getUserStoragePath() + "/profile_picture.jpg");
    }

    public static byte[] convertUserPictureToByteArray() {
        File file = getUserPicFile();
        byte[] bFile;
        if (!file.exists()) {
            bFile = null;
        } else {
            // The buffer is sized from the file length. On an I/O error the allocated array is
            // still returned, so null means only that the file does not exist.
            bFile = new byte[(int) file.length()];
            try {
                BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
                fis.read(bFile);
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bFile;
    }

    public static Bitmap convertByteArrayToBitmap (byte [] byteArrayBitmap) {
        // The whole array is decoded; a null array throws on .length, which is why Player checks
        // for null first.
        return BitmapFactory.decodeByteArray(byteArrayBitmap, 0, byteArrayBitmap.length);
    }
}
