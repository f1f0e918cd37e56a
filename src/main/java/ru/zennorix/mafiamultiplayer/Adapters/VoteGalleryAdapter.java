/*
 * Feeds a list with one row per entry of DataCollection's getPlayerListWithoutCreator list,
 * showing only each player's name. Every adapter call re-reads that list. Rows reuse inflated
 * views through a ViewHolder kept in the view's tag.
 */
package ru.zennorix.mafiamultiplayer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.R;

public class VoteGalleryAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private DataCollection dataCollection;


    public VoteGalleryAdapter(Context c) {
        this.mContext = c;
        dataCollection = DataCollection.getDataCollection();
    }


    @Override
    public int getCount() {
        return dataCollection.getPlayerListWithoutCreator().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a Player typed as Object, so callers must cast it.
        return dataCollection.getPlayerListWithoutCreator().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // The inflater is obtained lazily from the constructor's context on the first row.
        if (inflater == null)
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.vote_galery_item, null);
            holder = new ViewHolder();
            holder.playerName = (TextView) view.findViewById(R.id.playerNameGI);
            holder.suspectedCount = (TextView) view.findViewById(R.id.timesSuspected);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Player player = dataCollection.getPlayerListWithoutCreator().get(i);

        holder.playerName.setText(player.getName());
        // The suspected-count label is hidden on every row, so only the name is visible.
        holder.suspectedCount.setVisibility(View.GONE);

        return view;
    }

    static class ViewHolder {
        ImageView playerPic;
        TextView playerName;
        TextView suspectedCount;
    }
}
