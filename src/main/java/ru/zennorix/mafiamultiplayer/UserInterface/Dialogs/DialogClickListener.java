/*
 * Dialog click listener that is also Serializable, so it fits into a Bundle.
 */
package ru.zennorix.mafiamultiplayer.UserInterface.Dialogs;

import android.content.DialogInterface;

import java.io.Serializable;

public interface DialogClickListener extends DialogInterface.OnClickListener, Serializable
{
}
