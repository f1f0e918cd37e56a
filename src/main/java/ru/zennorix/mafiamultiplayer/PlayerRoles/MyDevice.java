package ru.zennorix.mafiamultiplayer.PlayerRoles;

/*
* @Class(MyDevice) Used to state what role of the playing device and
* give it via getRole().
* @Class singleton
* */

public class MyDevice {

    private boolean mIsRoomCreator;

    /**
     * Stays -1 until setRole is called.
     */
    private int myRole = -1;

    private static MyDevice instance;

    private MyDevice(){}

    /**
     * Created on the first call and shared by every caller afterwards.
     */
    public static MyDevice getInstance(){
        if(instance == null){
            instance = new MyDevice();
        }
        return instance;
    }

    public void setRole(int value){
        myRole = value;
    }

    public int getRole(){
        return myRole;
    }

    public void setRoomCreator(boolean isRoomCreator){
        mIsRoomCreator = isRoomCreator;
    }

    public boolean isRoomCreator(){
        return mIsRoomCreator;
    }
}
