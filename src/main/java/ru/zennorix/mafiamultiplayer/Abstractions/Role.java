/*
 * Pairs a numeric role type with a role name, fixed at construction and read back through two
 * getters.
 */
package ru.zennorix.mafiamultiplayer.Abstractions;

public class Role {

    private String mName;
    private int mType;


    public Role(int type, String name) {
        mType = type;
        mName = name;
    }

    public String getRoleName() {
        return mName;
    }

    public int getRoleType() {
        return mType;
    }
}
