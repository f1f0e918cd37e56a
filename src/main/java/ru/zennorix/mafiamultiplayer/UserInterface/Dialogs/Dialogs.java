/*
 * Static helpers that build AlertDialogs, and one ProgressDialog, from a Context, taking button
 * labels from app string resources through BossApplication.boss(). Each method returns the dialog
 * without showing it, so the caller must call show. createProgressDialogWithTimeout also schedules
 * its own dismissal through dismissDialogAfter.
 */
package ru.zennorix.mafiamultiplayer.UserInterface.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.R;

/**
 * Wrapper around {@link android.app.AlertDialog}
 */
public class Dialogs {

	public static AlertDialog multiChoiceDialog(Context c, String caption,
                                                CharSequence[] items, boolean[] checkedItems,
                                                DialogInterface.OnMultiChoiceClickListener listener, DialogInterface.OnClickListener okListener)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(caption);

		// Android requires checkedItems to be null (nothing checked) or exactly as long as items.
		builder.setMultiChoiceItems(items, checkedItems, listener);
        builder.setPositiveButton(BossApplication.boss().getString(R.string.ok), okListener);
		// Back can close this dialog, unlike confirmDialog and infoDialogWithList.
		builder.setCancelable(true);

		return builder.create();
	}

    public static AlertDialog confirmDialog(Context c, String title,
                                            String message,DialogClickListener okListener,
                                            DialogClickListener noClickListener)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(BossApplication.boss().getString(R.string.quit),
                                  okListener);
		builder.setNegativeButton(BossApplication.boss().getString(R.string.cancel),
                                  noClickListener);
		// Not cancelable, so the user must press quit or cancel; the buttons close the dialog even
		// when their listener is null.
		builder.setCancelable(false);

		return builder.create();
	}

    public static AlertDialog infoDialogWithList(Context c, String message,
                             ArrayList<String> items, DialogInterface.OnClickListener itemClickListener)
    {
		// Copies the list into the array that setItems needs; a null list throws
		// NullPointerException here.
		CharSequence[] itemList = items.toArray(new CharSequence[items.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(c);

		// The message parameter becomes the title shown above the item list.
		builder.setTitle(message);
		builder.setItems(itemList, itemClickListener);
		builder.setCancelable(false);

		return builder.create();
	}

    public static AlertDialog infoDialog(Context c, String title, String message)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title).setMessage(message);

        builder.setPositiveButton(BossApplication.boss().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		return builder.create();
	}

    public static AlertDialog infoDialogCustomListener(Context c, String title,
                                        String message,DialogInterface.OnClickListener okClick)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title).setMessage(message);

        builder.setPositiveButton(BossApplication.boss().getString(R.string.ok), okClick);

		return builder.create();
	}

    /**
     * The timeout is in milliseconds, and the countdown starts at creation, not at show; with
     * timeout 5000 the dialog is dismissed 5 seconds after this call, however late it is shown.
     */
    public static ProgressDialog createProgressDialogWithTimeout(Context c,
                                                String title, long timeout)
    {
		ProgressDialog pDialog = new ProgressDialog(c);
		pDialog.setMessage(title);
		pDialog.setCancelable(false);

		dismissDialogAfter(timeout, pDialog);
		return pDialog;
	}
	
	public static void dismissDialogAfter(long time, final Dialog d)
    {
		// A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
		// that has one, normally the main thread, or it throws.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run()
            {
				d.dismiss();
			}
		}, time);
	}
}
