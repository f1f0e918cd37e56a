/*
 * Feeds a list view with one row per role item from the shared DataCollection. Each row lets the
 * user raise or lower how many of that role the match will use, and open a dialog with the role's
 * description. Each getView builds fresh click listeners bound to the row's current RoleItem and
 * holder, so a recycled view edits the item it now shows. Clicks change the item's amount and that
 * row's text directly, and the adapter is not told to refresh.
 */
package ru.zennorix.mafiamultiplayer.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zennorix.mafiamultiplayer.Adapters.AdapterItems.RoleItem;
import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.Calculator;
import ru.zennorix.mafiamultiplayer.UserInterface.Dialogs.Dialogs;

public class MatchSettingsAdapter extends BaseAdapter {

    private DataCollection dataCollection = DataCollection.getDataCollection();

    private Context mContext;

    private LayoutInflater inflater;

    public MatchSettingsAdapter(Context context) {
        mContext = context;
    }


    @Override
    public int getCount() {
        return dataCollection.getRoleItems().size();
    }

    @Override
    public RoleItem getItem(int position) {
        return dataCollection.getRoleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the item's own id, not its position.
        return dataCollection.getRoleItems().get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        if (inflater == null)
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) { //контейнер не создан, создаю
            convertView = inflater.inflate(R.layout.role_item, null);
            holder = new ViewHolder();

            holder.roleType = (TextView) convertView.findViewById(R.id.roleTextView);
            holder.amountPlus = (Button) convertView.findViewById(R.id.plusPlayer);
            holder.amountMinus = (Button) convertView.findViewById(R.id.minusPlayer);
            holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
            holder.amountTV = (TextView) convertView.findViewById(R.id.amountTextView);
            holder.roleItemButton = (ImageButton) convertView.findViewById(R.id.roleInfoButton);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Captured as final so the listeners below still act on this row's item after getView
        // returns.
        final RoleItem roleItem = dataCollection.getRoleItems().get(position);

        // A copy the anonymous listeners can capture, since holder is assigned in two branches and
        // so is not effectively final.
        final ViewHolder finalHolder = holder;
        View.OnClickListener mInfoButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = Dialogs.infoDialog(mContext, BossApplication.boss().getString(R.string.role_desrc_caption),
                        roleItem.getDescription());
                dialog.show();
            }
        };

        View.OnClickListener mPlusClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount = roleItem.getAmount();
                // Mafia (mask 1) is capped at 33 and other roles at 99. The cap is passed to
                // Calculator.canAddMoreRoleItems.
                int capacity = RoleMasks.Percentage.PERCENTAGE_CITIZEN;
                boolean isMafia = roleItem.getMask() == RoleMasks.MASK_MAFIA;
                if (isMafia) capacity = RoleMasks.Percentage.PERCENTAGE_MAFIA;

                // Adding needs three checks to pass: the Calculator allows one more item of this
                // mask under the chosen cap, this role's amount is below the player count, and the
                // total from getNumberOfRoles is below the player count.
                if (Calculator.getCalculator().canAddMoreRoleItems(roleItem.getMask(), capacity)) {
                    boolean greater = amount < dataCollection.getPlayerList().size();

                    // Example: with 6 players, an amount of 2 and 4 roles in total, the amount
                    // becomes 3; with 6 roles in total the click does nothing.
                    if (greater && dataCollection.getNumberOfRoles() < dataCollection.getPlayerList().size()) {
                        amount++;
                        roleItem.setAmount(amount);
                        finalHolder.amountTV.setText(String.valueOf(roleItem.getAmount()));
                    }
                }

            }
        };

        View.OnClickListener mMinusClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount = roleItem.getAmount();



                // The floor of zero keeps amounts non-negative; at 0 the click does nothing.
                if (amount >= 1){
                    amount--;
                    roleItem.setAmount(amount);
                    finalHolder.amountTV.setText(String.valueOf(roleItem.getAmount()));
                }
            }
        };
        // Setting the listeners on every call replaces the ones a recycled view held for another
        // position.
        holder.amountPlus.setOnClickListener(mPlusClick);
        holder.amountMinus.setOnClickListener(mMinusClick);


        // Amount, icon and name are set on every call so a recycled row never shows another role's
        // values.
        holder.amountTV.setText(String.valueOf(dataCollection.getRoleItems().get(position).getAmount()));
        holder.icon.setBackground(dataCollection.getRoleItems().get(position).getIcon());

        holder.roleType.setText(dataCollection.getRoleItems().get(position).getRoleName());

        holder.roleItemButton.setOnClickListener(mInfoButtonClick);

        return convertView;
    }


    static class ViewHolder {
        TextView roleType, amountTV;
        Button amountPlus, amountMinus;
        ImageView icon;
        ImageButton roleItemButton;
    }
}
