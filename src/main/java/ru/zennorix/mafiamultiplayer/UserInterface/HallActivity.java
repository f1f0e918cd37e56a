/*
 * Lists game hosts found on the network and connects the device to the one the user picks. Service
 * discovery and registration are started in onResume and released in onPause, together with the
 * broadcast receiver. Choosing an ordinary host resolves its service; the resolution result
 * arrives as a broadcast, which starts the client connector and opens RoomActivity. At start a
 * background task checks whether a saved server still answers a heartbeat. A host marked for
 * reconnection restores that saved server and connects to it directly, and success opens
 * CardActivity.
 */
package ru.zennorix.mafiamultiplayer.UserInterface;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import ru.zennorix.mafiamultiplayer.Adapters.MasterBaseAdapter;
import ru.zennorix.mafiamultiplayer.Connectivity.ClientSideConnector;
import ru.zennorix.mafiamultiplayer.Connectivity.Server;
import ru.zennorix.mafiamultiplayer.Core.BossActivity;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Core.ConnectionMaintainer;
import ru.zennorix.mafiamultiplayer.Core.SignalSender;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Master;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

public class HallActivity extends BossActivity {
	
	private MasterBaseAdapter adapter;
	/**
	 * Public so code outside this class can reach it. It is dismissed when a service resolves.
	 */
	public ProgressDialog dialog;
	private ConnectionMaintainer mMaintainer;
	private PeerFoundReceiver receiver;
    private SignalSender mSender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hall);

		receiver = new PeerFoundReceiver();

        mSender = SignalSender.getSender();

        mMaintainer = ConnectionMaintainer.getMaintainer();


		dialog = new ProgressDialog(this);
		dialog.setTitle("Connecting...");
		dialog.dismiss(); 

		adapter = new MasterBaseAdapter(this);

    	
        getListView().setAdapter(adapter);
        // The position indexes the adapter, so the Master item and the list row always match.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Master master = adapter.getItem(position);
				// A reconnect entry skips discovery and connects straight to the restored server
				// on a new connection thread.
				if(master.isReconnect()){
					Server server = Server.ServerSocket.restoreServer();
                    new ClientSideConnector.ConnectionHandler(server).start();

				}else{
					// Resolution is asynchronous, and its result arrives as
					// SERVICE_RESOLVED_BROADCAST in PeerFoundReceiver.
					mMaintainer.resolveService(adapter.getItem(position));
				}
			}
        });
        
        // Runs the saved-server heartbeat off the main thread, because it uses the network.
        SavedServerCheckerTask task = new SavedServerCheckerTask();
        task.execute();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Releases what onResume set up, so discovery and the receiver only run while this screen
		// is in front.
		mMaintainer.unregisterService();
		unregisterReceiver(receiver);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	@Override
	public void onDestroy() {
		mMaintainer.unregisterService();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_start, menu);
		return true;
	}
	
	public void processReceivedMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Discovery is set up again on each resume, because onPause releases it.
		mMaintainer.initializeServiceDiscovery();
		mMaintainer.registerService();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Keys.PEER_FOUND_BROADCAST);
        filter.addAction(Keys.CONNECTED_TO_SERVER_BROADCAST);
        filter.addAction(Keys.SERVICE_RESOLVED_BROADCAST);
        filter.addAction(Keys.DISCONNECTED_FROM_SERVER_BROADCAST);
		filter.addAction(Keys.RECONNECT_SUCCESSFUL);
		registerReceiver(receiver, filter);
		
		// Refreshes the list so hosts found while the screen was paused are shown.
		adapter.notifyDataSetChanged();
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reacts to discovery and connection events while this screen is in the foreground.
	 */
	class PeerFoundReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if(Keys.PEER_FOUND_BROADCAST.equals(intent.getAction())){
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if(Keys.RECONNECT_SUCCESSFUL.equals(intent.getAction())){
				Intent startIntent = new Intent(HallActivity.this, CardActivity.class);
				HallActivity.this.startActivity(startIntent);
            }
            else if(Keys.SERVICE_RESOLVED_BROADCAST.equals(intent.getAction())){
                dialog.dismiss();
                mMaintainer.stopServiceDiscovery();
                mMaintainer.startConnector(ConnectionMaintainer.FLAG_CLIENTSIDE);
                Intent startIntent = new Intent(HallActivity.this, RoomActivity.class);
                HallActivity.this.startActivity(startIntent);
            }
			else if(Keys.DISCONNECTED_FROM_SERVER_BROADCAST.equals(intent.getAction())){
                Toast.makeText(BossApplication.boss(), "Server has been shut down", Toast.LENGTH_SHORT).show();
				HallActivity.this.finish();
			}
        }
	}

	/**
	 * Returns true only when a saved server exists and answers the heartbeat. A missing server
	 * gives false without any network call.
	 */
	class SavedServerCheckerTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isReconnectionSuccessful = false;
            Server server = Server.ServerSocket.restoreServer();
			if(server != null){
                isReconnectionSuccessful = ClientSideConnector.heartbeat(server);
			}
			return isReconnectionSuccessful;
		}

		@Override
		protected void onPostExecute(Boolean isReconnectionSuccessful) {
			// The list is refreshed only on success, so the adapter can show the reconnect entry.
			// On failure the list stays as it was.
			if(isReconnectionSuccessful){
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(isReconnectionSuccessful);
		}
		
		
	}
}
