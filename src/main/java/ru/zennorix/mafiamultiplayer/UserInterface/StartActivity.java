/*
 * Serves as the start screen. It clears the shared DataCollection, resets the game state key to
 * INVALID_ZERO and shows the account's user name. For Google accounts it loads the profile picture
 * on a background task behind a progress dialog that cannot be dismissed. Create makes this device
 * the room creator, starts the connector server-side, adds the local player and opens
 * RoomActivity. Enter marks the device as a non-creator and opens HallActivity. Back asks for
 * confirmation, then goes to the home screen and ends the process.
 */
package ru.zennorix.mafiamultiplayer.UserInterface;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.Core.BossActivityActionBar;
import ru.zennorix.mafiamultiplayer.Core.ConnectionMaintainer;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.DialogClickListener;

public class StartActivity extends BossActivityActionBar {

    private DataCollection dataCollection;
    private AccountManager mAccountManager;
    private Button create, enter, changeAccount;
    private TextView mUserNameTv;
    private View.OnClickListener createListener, enterListener;
    private ConnectionMaintainer mMaintainer;
    private ImageView mUserProfilePic;
    /**
     * Shown only while Google account info loads; it cannot be cancelled by the user and is
     * dismissed in UserInfoLoader.onPostExecute.
     */
    private ProgressDialog mImageLoadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_test);
        create = (Button) findViewById(R.id.createButton);
        enter = (Button) findViewById(R.id.enterButton);
        initializeListeners();
        create.setOnClickListener(createListener);
        enter.setOnClickListener(enterListener);

        mMaintainer = ConnectionMaintainer.getMaintainer();
        dataCollection = DataCollection.getDataCollection();
        // Each new instance wipes the players and role data and resets the game state, so a later
        // room or hall starts empty.
        dataCollection.clear();
        GameState.getGameState().setGameStateKey(Keys.INVALID_ZERO);
        mAccountManager = AccountManager.getInstance();
        mUserProfilePic = (ImageView) findViewById(R.id.userProfilePic);
        mImageLoadingDialog = new ProgressDialog(this);
        mImageLoadingDialog.setCancelable(false);
        mImageLoadingDialog.setTitle("Loading user info...");
        // Non-Google accounts skip the loader and the dialog; the name is still set from the
        // account further down.
        if (mAccountManager.getAccount().getType() == Account.TYPE_GOOGLE) {
            UserInfoLoader userInfoLoader = new UserInfoLoader();
            // Starting the task before show() is fine: onPostExecute runs on the main thread,
            // which is busy in onCreate, so it cannot dismiss the dialog before it appears.
            userInfoLoader.execute();
            mImageLoadingDialog.show();
        }
        changeAccount = (Button) findViewById(R.id.changeAccountBtn);
        changeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                intent.putExtra(Keys.NEED_AUTO_LOGIN, false);
                startActivity(intent);
            }
        });
        mUserNameTv = (TextView) findViewById(R.id.userNameTv);
        mUserNameTv.setText(mAccountManager.getAccount().getUserName());
    }


    @Override
    public void onBackPressed() {
        // Registers the action for the confirmation dialog that pressBack builds. That action
        // opens the home screen, finishes this activity and then ends the whole process with
        // System.exit.
        setOkListener(new DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                System.exit(0);
            }
        });
        pressBack(this).show();
    }

    public void initializeListeners() {
        createListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server-side connector is started before the local player exists.
                // Room-creator status is set both on MyDevice, which RoomActivity checks to show
                // its controls, and on the Player object, whose picture bytes are copied from the
                // account.
                mMaintainer.startConnector(ConnectionMaintainer.FLAG_SERVERSIDE);
                MyDevice.getInstance().setRoomCreator(true);
                Player me = new Player(AccountManager.getInstance().getAccount().getUserName(), Player.Condition.IS_REAL_PLAYER);
                me.setProfilePicByteArray(AccountManager.getInstance().getAccount().getProfilePicBytes());
                me.setRoomCreator(true);
                dataCollection.addToPlayers(me);
                Intent intent = new Intent(StartActivity.this, RoomActivity.class);
                startActivity(intent);
            }
        };
        enterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the creator flag makes RoomActivity hide its room controls if this
                // device later joins a room.
                MyDevice.getInstance().setRoomCreator(false);
                Intent intent = new Intent(StartActivity.this, HallActivity.class);
                startActivity(intent);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_room, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_settings)
            return true;
        return super.onOptionsItemSelected(item);
    }
    /**
     * doInBackground wraps the account's profile picture in a one-element list off the main
     * thread. onPostExecute then uses element 0 as the image background, sets the user name again
     * and dismisses the progress dialog if it is still showing.
     */
    class UserInfoLoader extends AsyncTask<Void, Void, ArrayList<Drawable> > {

        @Override
        protected void onPostExecute(ArrayList<Drawable> drawable) {
            mUserProfilePic.setBackground(drawable.get(0));
            mUserNameTv.setText(mAccountManager.getAccount().getUserName());
            if (mImageLoadingDialog.isShowing())
                mImageLoadingDialog.dismiss();
            super.onPostExecute(drawable);
        }

        @Override
        protected ArrayList<Drawable> doInBackground(Void... params) {
            ArrayList<Drawable> userPics = new ArrayList<>();
            userPics.add(mAccountManager.getAccount().getProfilePicture());
            return userPics;
        }
    }
}
