package ru.zennorix.mafiamultiplayer.Core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.DialogClickListener;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.Dialogs;

/**
 * Action bar twin of BossActivity: the quit dialog and goToActivity() for screens with an action
 * bar.
 */
public class BossActivityActionBar extends ActionBarActivity {
    private DialogClickListener mOkListener;

    /**
     * Replaces BossActivity's quit as the OK action of the dialog from pressBack().
     */
    public void setOkListener(DialogClickListener okListener) {
        mOkListener = okListener;
    }

    /**
     * Builds the quit dialog; the caller shows it.
     */
    public AlertDialog pressBack(Activity activity) {
        return Dialogs.confirmDialog(activity, getString(R.string.quit_game_caption), getString(R.string.quit_game_text),
                mOkListener != null ? mOkListener : BossActivity.quitListener(activity), new DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    final protected void goToActivity(Class<? extends Activity> destinationActivity){
        Intent intent = new Intent(this, destinationActivity);
        startActivity(intent);
        finish();
    }
}
