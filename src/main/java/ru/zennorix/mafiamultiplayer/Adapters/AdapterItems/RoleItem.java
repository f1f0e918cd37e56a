package ru.zennorix.mafiamultiplayer.Adapters.AdapterItems;

import android.graphics.drawable.Drawable;

import ru.zennorix.mafiamultiplayer.GameProcess.BaseRoleMove;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

/**
 * One role chosen in the match settings, with the amount of players who get it.
 */
public class RoleItem {
    private int mType;
    private String mRoleName;
    private Drawable mIcon;
    private String mDescription;
    private int mId;
    private BaseRoleMove mRoleMove;
    private int mAmount = 0;

    /**
     * @param type value of role_chooser_array: 0 mafia, 1 citizen
     * @param id position of the role in the role chooser dialog
     * @param roleMove night move of the role, null for citizens
     */
    public RoleItem(int type, String roleName, Drawable icon, String description, int id, BaseRoleMove roleMove) {
        mType = type;
        mRoleName = roleName;
        mIcon = icon;
        mDescription = description;
        mId = id;
        mRoleMove = roleMove;
    }

    public int getType() {
        return mType;
    }

    /**
     * The RoleMasks bit of this role type.
     */
    public int getMask() {
        return mType == Keys.ROLE_MAFIA ? RoleMasks.MASK_MAFIA : RoleMasks.MASK_CITIZEN;
    }

    public String getRoleName() {
        return mRoleName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getId() {
        return mId;
    }

    public BaseRoleMove getRoleMove() {
        return mRoleMove;
    }

    public int getAmount() {
        return mAmount;
    }

    public void setAmount(int amount) {
        mAmount = amount;
    }
}
