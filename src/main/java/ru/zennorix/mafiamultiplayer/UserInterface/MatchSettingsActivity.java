/*
 * Lets the user choose which roles are in play, then deals them to the room and starts the match.
 * The choose-roles button opens a multi-choice dialog. Each tick or untick adds or removes a
 * RoleItem in the shared DataCollection and refreshes the list adapter. The start button expands
 * every RoleItem by its amount into Role objects. Only when that count equals the player count
 * does it shuffle, store and broadcast the roles, send every player individually, and open
 * CardActivity. A receiver registered from onResume to onPause keeps the player-count label
 * current, and Back sends a disconnect message and resets the role selection.
 */
package ru.zennorix.mafiamultiplayer.UserInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ru.zennorix.mafiamultiplayer.Adapters.AdapterItems.RoleItem;
import ru.zennorix.mafiamultiplayer.Adapters.MatchSettingsAdapter;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Core.BossActivity;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameActionProcessor;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Role;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.AlertDialogFragment;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.DialogMultiChoiceClickListener;

public class MatchSettingsActivity extends BossActivity implements AlertDialogFragment.OnFragmentInteractionListener {

    private DataCollection dataCollection;
    /**
     * Role type codes, filled in onCreate; indexed by the dialog's `which` position, in parallel
     * with mRoleNames, mRolesDescriptions and mRoleImages, so the resource arrays and this image
     * array must list roles in the same order.
     */
    int[] mRoles;
    int[] mRoleImages = {R.drawable.mafia_role_image, R.drawable.citizen_role_image};
    String mRoleNames[];
    String mRolesDescriptions[];
    private DialogMultiChoiceClickListener mMultiTouchListener;
    private MatchSettingsAdapter mAdapter;
    private Button chooseRoles;
    private SignalSender mSender;
    private Button startGame;
    private View.OnClickListener mStartGameListener, mChooseRolesListener;
    private TextView numberOfPlayers;
    private NotificationBroadcast receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_settings);
        dataCollection = DataCollection.getDataCollection();

        receiver = new NotificationBroadcast();
        // Must run before the buttons below get their listeners, because the listener fields stay
        // null until it has run.
        initializeListeners();
        mAdapter = new MatchSettingsAdapter(MatchSettingsActivity.this);
        numberOfPlayers = (TextView) findViewById(R.id.numberOfPlayers);
        // Shows the count once at creation; later changes arrive through NotificationBroadcast.
        numberOfPlayers.setText(String.valueOf(dataCollection.getPlayerList().size()));
        chooseRoles = (Button) findViewById(R.id.chooseRoles);
        chooseRoles.setOnClickListener(mChooseRolesListener);

        startGame = (Button) findViewById(R.id.startGameSA);
        startGame.setOnClickListener(mStartGameListener);
        getListView().setAdapter(mAdapter);

        // The three arrays are read after the listeners are built, but the dialog listener reads
        // them only on a click, which cannot happen before onCreate finishes.
        mRoles = getResources().getIntArray(R.array.role_chooser_array);
        mRoleNames = getResources().getStringArray(R.array.role_names_array);
        mRolesDescriptions = getResources().getStringArray(R.array.role_description_array);
        mSender = SignalSender.getSender();
    }

    private void initializeListeners() {
        mChooseRolesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the stored checked flags lets a reopened dialog show the earlier
                // choices.
                boolean selected[] = dataCollection.getCheckedItems();
                AlertDialogFragment roleChooser = AlertDialogFragment.roleChooserDialog(getString(R.string.select_roles),
                        MatchSettingsActivity.this.getResources().getStringArray(R.array.role_names_array), selected, mMultiTouchListener);
                roleChooser.show(MatchSettingsActivity.this.getFragmentManager(), "dialog");
            }
        };

        // `which` is the row position in the dialog. A tick builds a RoleItem from the four
        // parallel arrays plus the move that GameActionProcessor maps to this role type, then
        // stores it. An untick removes by role type. Either way the checked-items state is updated
        // with the type, not the position.
        mMultiTouchListener = new DialogMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                String description = mRolesDescriptions[which];
                int type = mRoles[which];
                String roleName = mRoleNames[which];
                int roleImageResource = mRoleImages[which];
                if (isChecked) {
                    RoleItem checkedItem = new RoleItem
                            (type, roleName, getResources().getDrawable(roleImageResource), description, which, GameActionProcessor.getGameActionProcessor().getRoleMoves().get(type));
                    dataCollection.addRoleItem(checkedItem);
                    dataCollection.changeCheckedItemsList(true, type);
                } else {
                    dataCollection.removeFromRoleItems(type);
                    dataCollection.changeCheckedItemsList(false, type);
                }
                mAdapter.notifyDataSetChanged();
            }
        };

        mStartGameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each RoleItem contributes getAmount() copies. For example, two mafia plus three
                // citizens gives five Role objects, which passes the check below with five players
                // but not with six.
                ArrayList<Role> roles = new ArrayList<>();
                for (RoleItem item : dataCollection.getRoleItems())
                    for (int i = 0; i < item.getAmount(); i++)
                        roles.add(new Role(item.getMask(), item.getRoleName()));

                if (isAllRolesAssigned(roles)) {

                    // Both lists are put in random order before the roles are stored and sent.
                    Collections.shuffle(roles);
                    Collections.shuffle(dataCollection.getPlayerList());
                    dataCollection.onRolesSent(roles);
                    // ROLE_BROADCAST is the action that RoomActivity's receiver answers by saving
                    // the host info and opening CardActivity.
                    mSender.sendArrayMessage(
                        new MessagePack(roles, Keys.ROLE_BROADCAST, new MessageMask(RoleMasks.ALL, MessageMask.ROLE)));
                    notifyPlayersOfEachOtherRole();
                    Intent startCardActivity = new Intent(MatchSettingsActivity.this, CardActivity.class);
                    startActivity(startCardActivity);
                    finish();
                    // finish() does not end this method, so the state key is still set to
                    // STATE_START after the activity is finishing.
                    GameState.getGameState().setGameStateKey(Keys.STATE_START);
                } else {
                    // On a count mismatch nothing is shuffled or sent; the user can change amounts
                    // or roles and press start again.
                    AlertDialogFragment rolesNumberError = AlertDialogFragment.infoDialog(getString(R.string.attention), getString(R.string.not_all_roles_assigned_dialog_caption));
                    rolesNumberError.show(MatchSettingsActivity.this.getFragmentManager(), "dialog");
                }
            }
        };
    }

    /**
     * Sends one message per player in the current list order, with the Player as payload and no
     * broadcast key, under the PLAYER_ROLE_UPDATE mask.
     */
    private void notifyPlayersOfEachOtherRole() {
        for (Player player : dataCollection.getPlayerList())
            mSender.sendMessage(new MessagePack(player, null, new MessageMask(RoleMasks.ALL_ROLES, MessageMask.PLAYER_ROLE_UPDATE)));
    }

    /**
     * Compares counts only, so which roles are chosen does not matter; zero roles with zero
     * players also passes.
     */
    private boolean isAllRolesAssigned(ArrayList<Role> roles) {
        return roles.size() == dataCollection.getPlayerList().size();
    }

    /**
     * Paired with unregisterReceiver in onPause, so the count label is updated only while this
     * screen is in the foreground.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Keys.PLAYER_STATUS_CHANGED_BROADCAST);
        registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_match_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without doing anything.
        if (item.getItemId() == R.id.action_settings)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty body; required by AlertDialogFragment.OnFragmentInteractionListener.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    class NotificationBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Keys.PLAYER_STATUS_CHANGED_BROADCAST.equals(intent.getAction()))
                numberOfPlayers.setText(String.valueOf(dataCollection.getPlayerList().size()));
        }
    }

    /**
     * Here the disconnect message goes out after the default back handling, the reverse of
     * RoomActivity's order. resetRoleItems then drops the chosen roles from DataCollection so they
     * do not carry over.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mSender.sendMessage(
            new MessagePack(null, Keys.DISCONNECTED_FROM_SERVER_BROADCAST, new MessageMask(RoleMasks.ALL, MessageMask.DISCONNECTED_FROM_SERVER)));
        dataCollection.resetRoleItems();
    }

    /**
     * Hands out the dialog listener under the framework interface type; it is null until onCreate
     * has run initializeListeners.
     */
    public DialogInterface.OnMultiChoiceClickListener getMultiTouchListener() {
        return mMultiTouchListener;
    }
}
