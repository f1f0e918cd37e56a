/*
 * Shows the lobby's player list, plus controls for the room creator to add or remove bots and to
 * move on to match settings. Bot changes edit the shared DataCollection player list, announce the
 * change through SignalSender, and refresh the PlayerBaseAdapter. While resumed, a creator device
 * keeps the service registered through ConnectionMaintainer, and every device listens for player
 * changes, role delivery and disconnection; onPause undoes both. Role delivery stores the saved
 * master's host, port and name, marks the game started and opens CardActivity, while disconnection
 * returns to StartActivity. An ad banner is loaded at creation and paused, resumed and destroyed
 * with the activity.
 */
package ru.zennorix.mafiamultiplayer.UserInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Adapters.PlayerBaseAdapter;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Connectivity.Server;
import ru.zennorix.mafiamultiplayer.Core.BossActivity;
import ru.zennorix.mafiamultiplayer.Core.ConnectionMaintainer;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.Trash.SerializablePair;

public class RoomActivity extends BossActivity {
    private PlayerBaseAdapter mAdapter;
    private Button startGame, addBot, deleteBot;
    private View.OnClickListener mStartGameListener, mDeleteBotListener, mAddBotListener;
    private NotificationBroadcast mReceiver;
    private SignalSender mSender;
    private ConnectionMaintainer mMaintainer;
    private LinearLayout mRoomControlLayout;
    AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        // Builds the listener objects before they are attached below; the fields are null until
        // then.
        initializeListeners();
        startGame = (Button) findViewById(R.id.startGame);
        addBot = (Button) findViewById(R.id.addBot);
        deleteBot = (Button) findViewById(R.id.deleteBotBtn);
        mRoomControlLayout = (LinearLayout) findViewById(R.id.roomControlLayout);
        // if this user can't manage the room
        if (!MyDevice.getInstance().isRoomCreator())
            mRoomControlLayout.setVisibility(View.GONE);

        // Listeners are attached for every device; for non-creators the controls are simply
        // hidden.
        addBot.setOnClickListener(mAddBotListener);
        startGame.setOnClickListener(mStartGameListener);
        deleteBot.setOnClickListener(mDeleteBotListener);

        // Start and add-bot are hidden one by one as well as through the control layout; the
        // delete button gets no call of its own here.
        if (!MyDevice.getInstance().isRoomCreator()) {
            startGame.setVisibility(View.GONE);
            addBot.setVisibility(View.GONE);
        }
        mReceiver = new NotificationBroadcast();
        mMaintainer = ConnectionMaintainer.getMaintainer();
        mSender = SignalSender.getSender();
        mAdapter = new PlayerBaseAdapter(this);
        getListView().setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    public void initializeListeners() {

        mAddBotListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The IS_BOT given here must match the second argument of getRolePlayerList in
                // mDeleteBotListener, which is how bots are found again.
                Player aBot = new Player(DataCollection.getDataCollection().getRandomBotName(), Player.Condition.IS_BOT);
                // The bot is added locally first, then only its name goes out, as a pair with a
                // null second element, under the PLAYER_NAME mask.
                DataCollection.getDataCollection().addToPlayers(aBot);
                mSender.sendMessage(new MessagePack(new SerializablePair(aBot.getName(), null), Keys.PLAYER_STATUS_CHANGED_BROADCAST,
                        new MessageMask(RoleMasks.ALL, MessageMask.PLAYER_NAME)));
                mAdapter.notifyDataSetChanged();
            }
        };

        mDeleteBotListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bots are the players whose condition is IS_BOT, the same condition the add
                // listener gives them. The last one found is removed: with bots A, B, C, C goes.
                // An empty list leaves everything unchanged.
                ArrayList<Player> bots = DataCollection.getDataCollection().getRolePlayerList(RoleMasks.ALL, Player.Condition.IS_BOT);
                if (!bots.isEmpty()) {
                    Player botToDelete = bots.get(bots.size() - 1);
                    if (botToDelete != null) {
                        // Removal is by object from the shared player list; the other devices are
                        // then told the bot's name under the PLAYER_DELETED mask.
                        DataCollection.getDataCollection().getPlayerList().remove(botToDelete);
                        mSender.sendMessage(new MessagePack(botToDelete.getName(), Keys.PLAYER_STATUS_CHANGED_BROADCAST,
                                new MessageMask(RoleMasks.ALL, MessageMask.PLAYER_DELETED)));
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }
        };

        mStartGameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts match settings, unregisters the service and finishes, so Back from match
                // settings does not return to this room.
                Intent intent = new Intent(RoomActivity.this, MatchSettingsActivity.class);
                startActivity(intent);
                mMaintainer.unregisterService();
                finish();
            }
        };
    }

    @Override
    public void onResume() {
        mAdView.resume();
        // Only the room creator registers the service, matching the same check in onPause so each
        // registration has an unregistration.
        if (MyDevice.getInstance().isRoomCreator())
            mMaintainer.registerService();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Keys.PLAYER_STATUS_CHANGED_BROADCAST);
        filter.addAction(Keys.DISCONNECTED_FROM_SERVER_BROADCAST);
        // ROLE_BROADCAST is the action MatchSettingsActivity sends with the dealt roles.
        filter.addAction(Keys.ROLE_BROADCAST);
        // Paired with unregisterReceiver in onPause.
        registerReceiver(mReceiver, filter);
        super.onResume();
    }



    @Override
    public void onPause() {
        mAdView.pause();
        if (MyDevice.getInstance().isRoomCreator())
            mMaintainer.unregisterService();
        // Stops the receiver while paused; it is registered again in onResume.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the activity itself is destroyed.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_room, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The disconnect notice is sent to all roles before the default back handling runs.
        mSender.sendMessage(
            new MessagePack(null, Keys.DISCONNECTED_FROM_SERVER_BROADCAST, new MessageMask(RoleMasks.ALL, MessageMask.DISCONNECTED_FROM_SERVER)));
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Only delegates to the superclass.
        super.onStop();
    }

    /**
     * Reacts to three actions. A player change redraws the list. A role broadcast writes the saved
     * master's host, port and service name to a file, sets the STATE_START key and moves to
     * CardActivity; this needs DataCollection to hold a saved master with service info. A
     * disconnect moves to StartActivity.
     */
    class NotificationBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Keys.PLAYER_STATUS_CHANGED_BROADCAST.equals(intent.getAction()))
                mAdapter.notifyDataSetChanged();
            else if (Keys.ROLE_BROADCAST.equals(intent.getAction())) {

                NsdServiceInfo hostInfo =
                    DataCollection.getDataCollection().getSavedMaster().getServiceInfo();
                // saving host info to file
                Server.ServerSocket.saveServerInfoToFile(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getServiceName());
                GameState.getGameState().setGameStateKey(Keys.STATE_START);
                goToActivity(CardActivity.class);
            }
            else if (Keys.DISCONNECTED_FROM_SERVER_BROADCAST.equals(intent.getAction())) {
                goToActivity(StartActivity.class);
            }

        }
    }
}
