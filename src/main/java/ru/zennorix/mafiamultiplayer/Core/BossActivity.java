/*
 * Base list screen for the game. Back never leaves directly: it asks for confirmation, and on
 * confirm it tears down whatever network side this device owns, then returns to the start screen.
 * The confirm listener comes from a static factory, so another activity can reuse the same
 * teardown and navigation path. goToActivity swaps this screen for another one, and the intent
 * filter built in the constructor is exposed only through its getter.
 */
package ru.zennorix.mafiamultiplayer.Core;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ru.zennorix.mafiamultiplayer.Connectivity.ClientSideConnector;
import ru.zennorix.mafiamultiplayer.Connectivity.ServerSideConnector;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.AlertDialogFragment;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.DialogClickListener;
import ru.zennorix.mafiamultiplayer.UserInterface.StartActivity;

public class BossActivity extends ListActivity implements AlertDialogFragment.OnFragmentInteractionListener {
    /**
     * Created with no actions. getIntentFilter returns this same instance, so any actions added to
     * it stay for the activity's lifetime.
     */
    private final IntentFilter intentFilter;

    //                           Constructor

    public BossActivity() {
        intentFilter = new IntentFilter();
    }

    //                       Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_boss, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The negative button only dismisses the dialog, leaving the activity as it was. The
        // positive button runs quitListener bound to this activity.
        AlertDialogFragment exitDialog = AlertDialogFragment.exitDialog(getString(R.string.quit_game_caption), getString(R.string.quit_game_text), quitListener(this), new DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // super.onBackPressed is never called, so the activity finishes only when the user
        // confirms.
        exitDialog.show(getFragmentManager(), "dialog");

        return;
    }

    /**
     * The OK listener of the quit dialog, shared with BossActivityActionBar.
     */
    static DialogClickListener quitListener(final Activity activity) {
        return new DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The room creator holds the advertised service and the server connections, so it
                // unregisters the service and tears down the server handler. Any other device only
                // closes its client connection.
                if(MyDevice.getInstance().isRoomCreator()){
                    ConnectionMaintainer.getMaintainer().unregisterService();
                    ServerSideConnector.ConnectionHandler.tearDown();
                }else{
                    ClientSideConnector.tearDown();
                }
                // Teardown runs before navigating. Finishing the passed activity removes it, so
                // Back from the start screen does not come back here.
                Intent intent = new Intent(activity, StartActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action. All other items go to the
            // framework.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //                         Methods

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }


    /**
     * Starts the destination and finishes this activity, so it leaves the back stack.
     */
    final protected void goToActivity(Class<? extends Activity> destinationActivity){
        Intent intent = new Intent(this, destinationActivity);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
