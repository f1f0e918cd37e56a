/*
 * Shows the player's role card during a game and drives the night and voting phases from one
 * screen. Widget visibility and button enabled state are decided by the shared
 * CardActivityDataHolder and then copied onto the views, so the holder must be updated before its
 * flags are read. A tap in the vote gallery acts on the chosen player: the room creator processes
 * the kill or vote locally through GameActionProcessor, while other devices send a message to the
 * server. Game events arrive as broadcasts, handled by a receiver that is registered in onResume
 * and unregistered in onPause. Each event updates the shared GameState, shows a dialog or
 * refreshes a list, and then recomputes widget visibility.
 */
package ru.zennorix.mafiamultiplayer.UserInterface;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Adapters.PlayerBaseAdapter;
import ru.zennorix.mafiamultiplayer.Adapters.VoteGalleryAdapter;
import ru.zennorix.mafiamultiplayer.Connectivity.ClientSideConnector;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessageMask;
import ru.zennorix.mafiamultiplayer.Connectivity.Highway.MessagePack;
import ru.zennorix.mafiamultiplayer.Core.BossActivityActionBar;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Core.ConnectionMaintainer;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameActionProcessor;
import ru.zennorix.mafiamultiplayer.GameProcess.GameFlowManager;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;
import ru.zennorix.mafiamultiplayer.UserInterface.DataHolders.CardActivityDataHolder;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.AlertDialogFragment;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.Dialogs;

/**
 * Also acts as the AlertDialogFragment listener so that the info dialogs shown from the receiver
 * can be attached to it.
 */
public class CardActivity extends BossActivityActionBar implements AlertDialogFragment.OnFragmentInteractionListener {

	private PlayerBaseAdapter mAdapter;
	private ListView mPlayersList;
    private ImageView mCardImage;
	private NotificationBroadcast receiver;
	private DataCollection mDataCollection;
    private SignalSender mSignalSender;
	private GameState mGameState;
    private GameActionProcessor mGameActionProcessor;
    /**
     * Shared holder that decides which widgets are visible and which control buttons are enabled;
     * this activity only applies its answers to the views.
     */
    private CardActivityDataHolder mDataHolder;
    private ConnectionMaintainer mMaintainer;
    /**
     * Built by initGalleryListener, and stays null until that method runs.
     */
    private AdapterView.OnItemClickListener itemClickGallery;
    private LinearLayout mGalleryParentLayout;
    private Gallery mVoteGallery;
    private VoteGalleryAdapter mGalleryAdapter;
	
	private Button startNightBtn;
	private Button startVoteBtn;
	private LinearLayout controlButtonHolder;
    private View.OnClickListener startNightListener;
    private View.OnClickListener startVoteListener;
    /**
     * Starts as a plain waiting dialog and is replaced by a timed one when a reconnect attempt
     * begins.
     */
    private ProgressDialog mProgressDialog;
	
	private final String KEY_NIGHT_BUTTON_ACTIVE = "night_button_active";
	private final String KEY_VOTE_BUTTON_ACTIVE = "vote_button_active";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_card);

        // These are all process-wide singletons, so game state written here is seen by the other
        // game classes and survives a rebuild of this activity.
        mDataHolder = CardActivityDataHolder.getInstance();
        mSignalSender = SignalSender.getSender();
        mDataCollection = DataCollection.getDataCollection();
        mGameState = GameState.getGameState();
        mMaintainer = ConnectionMaintainer.getMaintainer();

		mCardImage = (ImageView) findViewById(R.id.cardImage);
		// The card picture comes from DataCollection, so the role must already be stored there
		// before this screen opens.
		mCardImage.setBackgroundResource(mDataCollection.getRolePictureId());

		receiver = new NotificationBroadcast();
        mGameActionProcessor = GameActionProcessor.getGameActionProcessor();

        //_______________Gallery adapter_______________
        mGalleryParentLayout = (LinearLayout) findViewById(R.id.galleryLayout);
        mVoteGallery = (Gallery) findViewById(R.id.voteGallery);
        mGalleryAdapter = new VoteGalleryAdapter(this);
        mVoteGallery.setAdapter(mGalleryAdapter);
        // Must run before the next line, or a null listener would be attached to the gallery.
        initGalleryListener();
        mVoteGallery.setOnItemClickListener(itemClickGallery);

        //________________REST_______________________
		initButtonListeners();
        controlButtonHolder = (LinearLayout) findViewById(R.id.controlButtonHolder);
		startNightBtn = (Button) findViewById(R.id.startNightBtn);
		startNightBtn.setOnClickListener(startNightListener);
		startVoteBtn = (Button) findViewById(R.id.startVoteBtn);
		startVoteBtn.setOnClickListener(startVoteListener);
		mPlayersList = (ListView) findViewById(R.id.cardList);
		mAdapter = new PlayerBaseAdapter(this);
		mPlayersList.setAdapter(mAdapter);

        // Visibility is computed once here and again on every resume and every broadcast, so the
        // layout follows GameState without any saved instance state.
        updateWidgetVisibility();
        // The screen starts as though a round has just ended, with the start-night choice passed
        // to the holder.
        updateButtonClickable(CardActivityDataHolder.ID_BUTTON_START_NIGHT);

        // Default dialog reused by WAIT_PLAYER_RECONNECT_BROADCAST and closed by
        // PLAYER_RECONNECTED_BROADCAST or SERVICE_RESOLVED_BROADCAST.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.wait_reconn_dialog_caption));

	}

    /**
     * The gallery adapter is refreshed first so its items match the current player data. The
     * holder then recomputes its flags from shared state, and each flag maps to VISIBLE or GONE,
     * so hidden widgets take up no space.
     */
    private void updateWidgetVisibility() {

        mGalleryAdapter.notifyDataSetChanged();

        mDataHolder.updateWidgetVisibility();

        // widget indexes: 0 - control buttons, 1 - vote gallery, 2 - card image, 3 - players list
        controlButtonHolder.setVisibility(mDataHolder.isWidgetVisible(CardActivityDataHolder.ID_CONTROL_BUTTON_HOLDER) ? View.VISIBLE : View.GONE);
        mGalleryParentLayout.setVisibility(mDataHolder.isWidgetVisible(CardActivityDataHolder.ID_GALLERY_PARENT_LAYOUT) ? View.VISIBLE : View.GONE);
        mPlayersList.setVisibility(mDataHolder.isWidgetVisible(CardActivityDataHolder.ID_PLAYER_LIST) ? View.VISIBLE : View.GONE);
        mCardImage.setVisibility(mDataHolder.isWidgetVisible(CardActivityDataHolder.ID_CARD_IMAGE) ? View.VISIBLE : View.GONE);

    }

    /**
     * The holder uses the index of the button just acted on to set the state of both buttons.
     * Callers pass ID_BUTTON_START_NIGHT after a vote result, ID_BUTTON_START_VOTE after a night
     * kill, and DISABLE_ALL_BUTTONS while a phase runs.
     */
    public void updateButtonClickable(int lastClickedButtonIndex) {

        mDataHolder.updateButtonClickable(lastClickedButtonIndex);

        startNightBtn.setEnabled(mDataHolder.isButtonEnabled(CardActivityDataHolder.ID_BUTTON_START_NIGHT));
        startVoteBtn.setEnabled(mDataHolder.isButtonEnabled(CardActivityDataHolder.ID_BUTTON_START_VOTE));

    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_card, menu);
		return true;
	}

    /**
     * Handles a tap on a gallery item. The action depends on the device role and on the current
     * GameState key, and afterwards the state is reset and the controls are locked.
     */
    private void initGalleryListener(){
        itemClickGallery = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The gallery position indexes the player list that leaves out the room creator,
                // so the gallery must list players in that same order.
                Player aPlayer = mDataCollection.getPlayerListWithoutCreator().get(position);

                // The room creator resolves the action on this device. Any other device only
                // reports its choice to the server.
                if(MyDevice.getInstance().isRoomCreator()){
                    switch (mGameState.getGameStateKey()){
                        case Keys.STATE_NIGHT: // night
                            kill(aPlayer);
                            break;
                        case Keys.STATE_VOTING: // voting
                            vote(aPlayer);
                            break;
                        default:
                            break;
                    }
                }
                else{ //Отправляем Мастеру сообщение с результатами действия
                    // The tag follows the state: STATE_NIGHT sends the kill tag and any other
                    // state sends the vote tag.
                    mSignalSender.sendMsgToServer(new MessagePack(aPlayer.getName(), null, new MessageMask(RoleMasks.ALL, mGameState.getGameStateKey() == Keys.STATE_NIGHT ? MessageMask.MAFIA_KILL_TAG : MessageMask.MAFIA_VOTE_TAG)));
                }

                Toast.makeText(CardActivity.this, getString(R.string.action_accepted), Toast.LENGTH_SHORT).show();

                // With the state back at STATE_DEFAULT, a further tap by the room creator falls to
                // the default case and does nothing until a new phase sets the state again.
                mGameState.setGameStateKey(Keys.STATE_DEFAULT);

                updateWidgetVisibility();
                // Both buttons stay disabled until a result broadcast enables the next phase.
                updateButtonClickable(CardActivityDataHolder.DISABLE_ALL_BUTTONS);

            }
        };

    }

    /**
     * On the room creator this passes the target to the role move step. Other devices send a kill
     * message addressed to all roles.
     */
    private void kill(Player aPlayer){
        if(MyDevice.getInstance().isRoomCreator()) {
            mGameActionProcessor.runRoleMoveActionStep(aPlayer);
        }
        else mSignalSender.sendMsgToServer(new MessagePack(aPlayer.getName(), null, new MessageMask(RoleMasks.ALL_ROLES, MessageMask.MAFIA_KILL_TAG)));
    }

	private void initButtonListeners() {
		startNightListener = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				// The local state is set before GameFlowManager is called, so gallery taps during
				// the phase go to the kill or vote branch.
				mGameState.setGameStateKey(Keys.STATE_NIGHT);
				updateButtonClickable(CardActivityDataHolder.DISABLE_ALL_BUTTONS);
                GameFlowManager.startNight();
			}
		};
		startVoteListener = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				mGameState.setGameStateKey(Keys.STATE_VOTING);
                updateButtonClickable(CardActivityDataHolder.DISABLE_ALL_BUTTONS);
                GameFlowManager.startVoting();
			}
		};

	}

	/**
	 * Visibility is refreshed before the receiver is registered, so changes made to shared state
	 * while the screen was paused show up at once.
	 */
	@Override
	public void onResume() {
        updateWidgetVisibility();
		IntentFilter filter = new IntentFilter();
        filter.addAction(Keys.ROLE_BROADCAST);
        filter.addAction(Keys.DISCONNECTED_FROM_SERVER_BROADCAST);
        filter.addAction(Keys.START_VOTE_BROADCAST);
        filter.addAction(Keys.REVOTE_PLAYERS_BROADCAST);
        filter.addAction(Keys.PLAYER_CHOSEN_BROADCAST);
        filter.addAction(Keys.YOU_WERE_CHOSEN_BROADCAST);
        filter.addAction(Keys.START_NIGHT_BROADCAST);
        filter.addAction(Keys.PLAYER_WAS_KILLED_BROADCAST);
        filter.addAction(Keys.YOU_WERE_KILLED_BROADCAST);
        filter.addAction(Keys.SERVICE_RESOLVED_BROADCAST);
        filter.addAction(Keys.GAME_OVER_MAFIA_WON_BROADCAST);
        filter.addAction(Keys.GAME_OVER_CITIZENS_WON_BROADCAST);
        filter.addAction(Keys.WAIT_PLAYER_RECONNECT_BROADCAST);
        filter.addAction(Keys.CONNECTION_LOST_RECONNECT_ATTEMPT);
        filter.addAction(Keys.PLAYER_RECONNECTED_BROADCAST);
        filter.addAction(Keys.PLAYER_STATUS_CHANGED_BROADCAST);
		// Broadcasts that arrive while the activity is paused are not received, because onPause
		// unregisters this receiver.
		registerReceiver(receiver, filter);

		super.onResume();

	}

    @Override
    public void onPause(){

        super.onPause();
        // Must stay paired with the registration in onResume: unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(receiver);

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
        // The client connection is torn down before the dialog from pressBack is shown.
        ClientSideConnector.tearDown();
        super.pressBack(this).show();
	}

    /**
     * Used only on the room creator. The tallies live on the shared Player object, and
     * calculateVotes then works out the result from the updated counts.
     */
    private void vote(Player playerToVoteAgainst){

        playerToVoteAgainst.incrementSuspectedCount();
        playerToVoteAgainst.incrementVotesAgainst();

        mGameActionProcessor.calculateVotes();
    }

	/**
	 * Handles game and connection events for this screen, one action per branch. Every branch
	 * except the early return for a revote after the game ends then reaches the visibility refresh
	 * at the end.
	 */
	class NotificationBroadcast extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent){

            // Service resolution during a game means reconnecting: discovery is stopped and the
            // client-side connector starts again.
            if(Keys.SERVICE_RESOLVED_BROADCAST.equals(intent.getAction())){
                if(mProgressDialog != null) mProgressDialog.dismiss();

                mMaintainer.stopServiceDiscovery();
                mMaintainer.startConnector(ConnectionMaintainer.FLAG_CLIENTSIDE);
            }
            else if(Keys.PLAYER_RECONNECTED_BROADCAST.equals(intent.getAction())){
                mProgressDialog.dismiss();
                Toast.makeText(CardActivity.this, "Player successfully reconnected", Toast.LENGTH_SHORT).show();
            }
            else if(Keys.CONNECTION_LOST_RECONNECT_ATTEMPT.equals(intent.getAction())){
                // Replaces the default dialog with one that has a 35000 ms (35 s) timeout, so
                // later dismiss and show calls act on this new instance.
                mProgressDialog = Dialogs.createProgressDialogWithTimeout(CardActivity.this, getString(R.string.reconnect_dialog_caption), 35000L);
                mProgressDialog.show();
            }

            else if(Keys.WAIT_PLAYER_RECONNECT_BROADCAST.equals(intent.getAction())){
                // Shows whichever dialog mProgressDialog holds at this moment: the default one, or
                // the timed one if a reconnect attempt created it.
                mProgressDialog.show();
            }

            else if (Keys.ROLE_BROADCAST.equals(intent.getAction())) {

            }
            else if (Keys.DISCONNECTED_FROM_SERVER_BROADCAST.equals(intent.getAction())) {
                // The application context is used because the activity is left on the next line.
                Toast.makeText(BossApplication.boss(), "ERROR! DISCONNECTED!", Toast.LENGTH_LONG).show();
                goToActivity(StartActivity.class);
            }
            else if(Keys.START_NIGHT_BROADCAST.equals(intent.getAction())){
                // Sets the local state only. On the room creator a gallery tap then goes to kill,
                // and on other devices it sends the kill tag.
                mGameState.setGameStateKey(Keys.STATE_NIGHT);
            }
            else if (Keys.START_VOTE_BROADCAST.equals(intent.getAction())) {
                mGameState.setGameStateKey(Keys.STATE_VOTING);
            } else if (Keys.REVOTE_PLAYERS_BROADCAST.equals(intent.getAction())) {
                if(mGameState.getGameStateKey() == Keys.STATE_AFTER_GAME) return; //если НОС это знает, он не дурак повторно голосовать


                // The names are built from getSuspects in list order, so the index the dialog
                // returns as which points back into that same list.
                ArrayList<String> suspectsNames = new ArrayList<>();

                for(Player player: mDataCollection.getSuspects()){
                    suspectsNames.add(player.getName());
                }

                Dialogs.infoDialogWithList(CardActivity.this, getString(R.string.please_revote), suspectsNames, new DialogInterface.OnClickListener() {
						@Override
                    public void onClick(DialogInterface dialog, int which) {

                            // The room creator counts the revote locally. Other devices send the
                            // chosen name to the server with the vote tag.
                            if (MyDevice.getInstance().isRoomCreator()) {
                                vote(mDataCollection.getSuspects().get(which));
                            } else {
                                mSignalSender.sendMsgToServer(new MessagePack(mDataCollection.getSuspects().get(which).getName(), null, new MessageMask(RoleMasks.ALL, MessageMask.MAFIA_VOTE_TAG)));
							}
					}
				}).show();


			}
			else if (Keys.PLAYER_CHOSEN_BROADCAST.equals(intent.getAction())) {

				// The vote phase is over, so gallery taps stop acting.
				mGameState.setGameStateKey(Keys.STATE_DEFAULT);
				
				Player chosenOne = mDataCollection.getChosenPlayer();
				Log.d("MAINSUSPECTROLE", "(card Activity) mainSuspectRole is " + chosenOne.getRole().getName());

                // The dialog says whether the chosen player is mafia by comparing the role mask
                // with RoleMasks.MASK_MAFIA.
                Dialogs.infoDialog(CardActivity.this, getString(R.string.result_dialog_caption), getString(R.string.player_chosen_dialog_caption, chosenOne.getName(), (chosenOne.getRole().getMask() == RoleMasks.MASK_MAFIA) ? getString(R.string.is_mafia) : getString(R.string.is_not_mafia))).show();
                // The chosen player is cleared once it has been shown, so a later
                // PLAYER_CHOSEN_BROADCAST needs a fresh value in DataCollection.
                mDataCollection.setChosenPlayer(null);

				mAdapter.notifyDataSetChanged();

                // Passes the start-night choice, so the holder can open the next night.
                updateButtonClickable(CardActivityDataHolder.ID_BUTTON_START_NIGHT);

			}
			else if (Keys.YOU_WERE_CHOSEN_BROADCAST.equals(intent.getAction())) 
			{
				// STATE_AFTER_GAME marks this device as out of play. Revote requests are ignored
				// in this state.
				mGameState.setGameStateKey(Keys.STATE_AFTER_GAME);

                AlertDialogFragment infoDialog = AlertDialogFragment.infoDialog(getString(R.string.you_were_chosen),getString(R.string.game_over_for_you));
                infoDialog.show(getFragmentManager(),"dialog");

                mDataCollection.setChosenPlayer(null);

                updateButtonClickable(CardActivityDataHolder.ID_BUTTON_START_NIGHT);

			}
            else if(Keys.GAME_OVER_CITIZENS_WON_BROADCAST.equals(intent.getAction())){

                Dialogs.infoDialogCustomListener(CardActivity.this, getString(R.string.game_over_caption), getString(R.string.last_mafia_found), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Opens the start screen with a fresh intent once the dialog is confirmed.
                        Intent exit = new Intent(CardActivity.this, StartActivity.class);
                        startActivity(exit);
                    }
                }).show();
				
            }
			else if (Keys.PLAYER_WAS_KILLED_BROADCAST.equals(intent.getAction())) 
			{
				mGameState.setGameStateKey(Keys.STATE_DEFAULT);
				
				// Reads the killed player from DataCollection, so it must be set before this
				// broadcast is sent.
				final String killedPlayerName = mDataCollection.getKilledPlayer().getName();

                AlertDialogFragment infoDialog = AlertDialogFragment.infoDialog(getString(R.string.player_killed_dialog_caption), getString(R.string.player_killed_dialog_text,killedPlayerName));
                infoDialog.show(getFragmentManager(),"dialog");

                mAdapter.notifyDataSetChanged();

                // After a night kill, the start-vote choice is passed to the holder for the day
                // vote.
                updateButtonClickable(CardActivityDataHolder.ID_BUTTON_START_VOTE);
            }

            else if (Keys.YOU_WERE_KILLED_BROADCAST.equals(intent.getAction())) {
                // This device's player is out, so it moves to STATE_AFTER_GAME and later revote
                // requests are ignored.
                mGameState.setGameStateKey(Keys.STATE_AFTER_GAME);

                AlertDialogFragment infoDialog = AlertDialogFragment.infoDialog(getString(R.string.you_were_killed_dialog_caption), getString(R.string.you_were_killed_dialog_text));
                infoDialog.show(getFragmentManager(), "dialog");

                updateButtonClickable(CardActivityDataHolder.ID_BUTTON_START_VOTE);

            }
			else if(Keys.GAME_OVER_MAFIA_WON_BROADCAST.equals(intent.getAction()))
			{
                Dialogs.infoDialogCustomListener(CardActivity.this, getString(R.string.game_over_caption), getString(R.string.mafia_won_dialog_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToActivity(StartActivity.class);
                    }
                }).show();
            }
            else if(Keys.PLAYER_STATUS_CHANGED_BROADCAST.equals(intent.getAction())){
                mAdapter.notifyDataSetChanged();
            }
            // Visibility is recomputed after every handled action, because most branches change
            // GameState.
            updateWidgetVisibility();
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
