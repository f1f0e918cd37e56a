/*
 * Feeds a list view with one row per master from the shared DataCollection, showing each master's
 * name and a reconnect label. Every adapter call rebuilds the list through getMasterList, so once
 * a saved master is set the list shrinks to that single entry. Rows reuse inflated views through a
 * ViewHolder stored in the view's tag.
 */
package ru.zennorix.mafiamultiplayer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Master;
import ru.zennorix.mafiamultiplayer.R;

public class MasterBaseAdapter extends BaseAdapter {

    private DataCollection dataCollection = DataCollection.getDataCollection();

    private Context mContext;
    private LayoutInflater inflater;

    public MasterBaseAdapter (Context context){
        mContext = context;
    }

    @Override
    public int getCount() {
        return getMasterList().size();
    }

    @Override
    public Master getItem(int i) {
        return getMasterList().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        Master master = null;

        // The inflater is fetched once, on the first row, from the context given to the
        // constructor.
        if (inflater == null)
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {

            view = inflater.inflate(R.layout.master_item, null);

            holder = new ViewHolder();
            holder.deviceName = (TextView) view.findViewById(R.id.playerID);
            holder.reconnect = (TextView) view.findViewById(R.id.reconnect);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ArrayList<Master> masterList = getMasterList();

        // On an empty list master stays null, and the row keeps whatever a recycled view already
        // showed.
        if (!masterList.isEmpty()) {
            master = masterList.get(i);
        }

        if (master != null) {
            holder.deviceName.setText(master.getMasterName());

            // Visibility is set in both branches because a recycled row may still show a previous
            // master's state.
            if (master.isReconnect()) {
                holder.reconnect.setVisibility(View.VISIBLE);
            } else {
                holder.reconnect.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private ArrayList<Master> getMasterList() {
        ArrayList<Master> list = new ArrayList<>();

        // A saved master takes precedence: for example, three masters in getMasterList plus a
        // saved one give a one-item list.
        if (dataCollection.getSavedMaster() == null) {
            list = dataCollection.getMasterList();
        } else {
            list.add(dataCollection.getSavedMaster());
        }
        return list;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView reconnect;
    }
}
