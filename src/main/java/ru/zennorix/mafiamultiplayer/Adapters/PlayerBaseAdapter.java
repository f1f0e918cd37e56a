/*
 * Feeds a list view with one row per player in the shared DataCollection. Each row shows the name,
 * the role name when one is assigned, and the profile picture or a default icon. Each call reads
 * the current player list, and rows reuse inflated views through a ViewHolder kept in the view's
 * tag.
 */
package ru.zennorix.mafiamultiplayer.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.Player;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.ImageManager;

public class PlayerBaseAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;

    public PlayerBaseAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return DataCollection.getDataCollection().getPlayerList().size();
    }

    @Override
    public Player getItem(int i) {
        return DataCollection.getDataCollection().getPlayerList().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (inflater == null)
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.player_item, null);
            holder = new ViewHolder();
            holder.deviceName = (TextView) view.findViewById(R.id.playerID);
            holder.playerRole = (TextView) view.findViewById(R.id.playerRoleCP);
            holder.profilePic = (ImageView) view.findViewById(R.id.profilePic);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }

        // The player is looked up by position in the list as it is at call time, the same list
        // getCount measures.
        Player player = DataCollection.getDataCollection().getPlayerList().get(i);
        // Name and role text are set on every call, the role to an empty string when missing, so a
        // recycled row never keeps another player's values.
        holder.deviceName.setText(player.getName());

        // NO_ROLE roles are not shown in the list
        if (player.getRole() != null && player.getRole().getMask() != RoleMasks.NO_ROLE)
            holder.playerRole.setText(player.getRole().getName());
        else
            holder.playerRole.setText("");

        Bitmap bitmap = player.getProfilePicBitmap();

        // Without a bitmap the default icon resource is used, which also replaces a recycled row's
        // previous picture.
        if (bitmap != null)
            holder.profilePic.setBackground(ImageManager.convertBitmapToDrawable(bitmap));
        else
            holder.profilePic.setBackgroundResource(R.drawable.icon);

        return view;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView playerRole;
        ImageView profilePic;
    }
}
