/*
 * Immutable pair of a role bit mask and its display name; it is Serializable so it can travel
 * inside a serialized Player.
 */
package ru.zennorix.mafiamultiplayer.PlayerRoles;

import java.io.Serializable;

public class Role implements Serializable {
    static final long serialVersionUID = -8178766892753192317L;
    private int mMask;
    private String mName;

    public Role(int mask, String name) {
        mMask = mask;
        mName = name;
    }

    public int getMask() {
        return mMask;
    }

    public String getName() {
        return mName;
    }
}
