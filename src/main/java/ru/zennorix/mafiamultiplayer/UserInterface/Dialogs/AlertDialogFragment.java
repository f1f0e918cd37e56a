/*
 * Shows one of four AlertDialog kinds inside a DialogFragment. Static factories put the title,
 * message, items, checked states, a dialog id and Serializable click listeners into the argument
 * Bundle. onCreate copies the plain values into fields, and onCreateDialog reads the listeners
 * back and passes everything to a Dialogs helper chosen by the id. Because everything lives in the
 * arguments, the framework can rebuild the fragment with the same content when it recreates it.
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package ru.zennorix.mafiamultiplayer.UserInterface.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {
    private String title;
    private static final String TITLE="title";

    private static final String DIALOG_ID = "dialogId";
    /**
     * Set from DIALOG_ID in onCreate; onCreateDialog switches on it to pick which dialog to build.
     */
    private int dialogId;
    private CharSequence[] mItems;
    private static final String ITEMS = "items";
    private static final String CHECKED_ITEMS = "chitems";
    private boolean[] mCheckedItems;

    /**
     * Ids stored under DIALOG_ID; any other value, including the 0 returned for a missing key,
     * makes onCreateDialog return null.
     */
    private static final int EXIT_DIALOG = 10;
    private static final int ROLE_CHOOSER_DIALOG = 11;
    private static final int INFO_DIALOG = 12;
    private static final int GAME_OVER_DIALOG = 13;


    private String message;
    private static final String MESSAGE = "message";

    private static final String OK_CLICK_LISTENER = "okClick";
    private static final String NO_CLICK_LISTENER = "noClick";
    private static final String MULTICHOICE_CLICK_LISTENER = "multichoiceClick";

    private DialogInterface.OnMultiChoiceClickListener mMultiTouchListener;
    private DialogInterface.OnClickListener mOkListener;

    /**
     * Fragments need a public no-argument constructor, because the framework re-creates them by
     * reflection; all content arrives through the factories' arguments.
     */
    public AlertDialogFragment() {
    }

    /**
     * No OK listener is stored here, so onCreateDialog passes null for the positive button, which
     * then only closes the dialog.
     */
    public static AlertDialogFragment roleChooserDialog(String title, CharSequence[] items, boolean[] checkedItems,DialogMultiChoiceClickListener roleChooseListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE,title);
        args.putInt(DIALOG_ID,ROLE_CHOOSER_DIALOG);
        args.putCharSequenceArray(ITEMS, items);
        args.putBooleanArray(CHECKED_ITEMS, checkedItems);
        // The listener must be Serializable to go into the Bundle, which is why
        // DialogMultiChoiceClickListener extends Serializable.
        args.putSerializable(MULTICHOICE_CLICK_LISTENER, roleChooseListener);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment exitDialog(String title,String message, DialogClickListener okClickListener, DialogClickListener noClickListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE,title);
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_ID,EXIT_DIALOG);
        args.putSerializable(OK_CLICK_LISTENER, okClickListener);
        args.putSerializable(NO_CLICK_LISTENER, noClickListener);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment infoDialog(String title, String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_ID, INFO_DIALOG);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title is fixed and no listeners are stored, so both the quit and cancel buttons from
     * confirmDialog just close the dialog.
     */
    public static AlertDialogFragment gameOverDialog(String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, "Game Over!");
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_ID, GAME_OVER_DIALOG);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A key the factory did not set yields null, or 0 for the id.
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
            mItems = getArguments().getCharSequenceArray(ITEMS);
            message = getArguments().getString(MESSAGE);
            dialogId = getArguments().getInt(DIALOG_ID);
            mCheckedItems = getArguments().getBooleanArray(CHECKED_ITEMS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        Bundle arguments = getArguments();
        // The listeners are read from the arguments each time the dialog is built rather than kept
        // in fields.
        DialogClickListener okClickListener = (DialogClickListener) arguments.getSerializable(OK_CLICK_LISTENER);
        DialogClickListener noClickListener = (DialogClickListener) arguments.getSerializable(NO_CLICK_LISTENER);
        DialogMultiChoiceClickListener multiChoiceClickListener = (DialogMultiChoiceClickListener) arguments.getSerializable(MULTICHOICE_CLICK_LISTENER);
        String title = arguments.getString(TITLE);
        String message = arguments.getString(MESSAGE);
        if(arguments != null) {
            // dialogId was set in onCreate, which the fragment lifecycle runs before
            // onCreateDialog.
            switch (dialogId) {
                case EXIT_DIALOG:
                    dialog = Dialogs.confirmDialog(getActivity(), title, message, okClickListener, noClickListener);
                    break;
                case ROLE_CHOOSER_DIALOG:
                    // Uses the items and checked states copied into fields in onCreate.
                    dialog = Dialogs.multiChoiceDialog(getActivity(),title,mItems,mCheckedItems,multiChoiceClickListener, okClickListener);
                    break;
                case INFO_DIALOG:
                    dialog = Dialogs.infoDialog(getActivity(), title, message);
                    break;
                case GAME_OVER_DIALOG:
                    // The game-over dialog reuses the two-button confirm layout.
                    dialog = Dialogs.confirmDialog(getActivity(), title, message, okClickListener, noClickListener);
                    break;
                default:
                    break;
            }
        }
        // Null when dialogId matched no case.
        return dialog;
    }

    
    /**
     * Passes the Uri to the host activity only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, so a host that does not implement the interface is
            // caught at once.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity, which makes
        // onButtonPressed do nothing.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private OnFragmentInteractionListener mListener;

}
