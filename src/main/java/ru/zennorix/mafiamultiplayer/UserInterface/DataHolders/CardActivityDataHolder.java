/*
 * Works out, from the shared game state, which widgets the card screen shows and which control
 * button it lets the player press, and stores the answers in two boolean arrays that the screen
 * reads by index. getInstance creates the single instance on first use; its constructor takes the
 * game state and data collection singletons and fills both arrays once. Nothing refreshes the
 * arrays on its own. Callers must call updateWidgetVisibility again after the game state changes,
 * and updateButtonClickable after each button action.
 */
package ru.zennorix.mafiamultiplayer.UserInterface.DataHolders;

import ru.zennorix.mafiamultiplayer.Data.DataCollection;
import ru.zennorix.mafiamultiplayer.GameProcess.GameState;
import ru.zennorix.mafiamultiplayer.PlayerRoles.MyDevice;
import ru.zennorix.mafiamultiplayer.PlayerRoles.RoleMasks;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

/**
 * The singleton. Wraps all needed data for the card activity.
 */

public class CardActivityDataHolder implements IDataHolder
{
    private GameState mGameState;
    private DataCollection mDataCollection;
    /**
     * Indexed by ID_BUTTON_START_NIGHT, ID_BUTTON_START_VOTE, ID_CARD_IMAGE and ID_PLAYER_LIST, so
     * its length of 4 must cover the largest of these ids.
     */
    private boolean[] mWidgetVisibilityArray;
    /**
     * Has length 2, so only indices 0 and 1 are valid here.
     */
    private boolean[] mButtonClickableArray;

    private static CardActivityDataHolder mInstance;

    public static final int ID_BUTTON_START_NIGHT = 0;
    public static final int ID_BUTTON_START_VOTE = 1;
    public static final int ID_CARD_IMAGE = 2;
    public static final int ID_PLAYER_LIST = 3;

    public static final int ID_CONTROL_BUTTON_HOLDER = 0;
    public static final int ID_GALLERY_PARENT_LAYOUT = 1;

    /**
     * Sentinel for updateButtonClickable that clears every flag and sets none.
     */
    public static final int DISABLE_ALL_BUTTONS = -1;

    private CardActivityDataHolder()
    {
        initialize();
    }

    /**
     * Not synchronized; the first call builds the instance and runs initialize.
     */
    public static CardActivityDataHolder getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new CardActivityDataHolder();
        }
        return mInstance;
    }

    @Override
    public void initialize()
    {
        mGameState = GameState.getGameState();
        mDataCollection = DataCollection.getDataCollection();
        mWidgetVisibilityArray = new boolean[4];
        mButtonClickableArray = new boolean[2];
        // The singletons must be fetched first, because updateWidgetVisibility reads mGameState
        // and mDataCollection.
        updateWidgetVisibility();
        // Starts with only index 0 (start night) clickable.
        updateButtonClickable(ID_BUTTON_START_NIGHT);
    }


    @Override
    public IDataHolder getDataHolder()
    {
        // Returns null, not the instance; callers get the holder through getInstance.
        return null;
    }

    public void updateWidgetVisibility()
    {
        // Everything is reset first so flags from the previous state do not linger; a state key
        // that matches no case leaves every widget hidden.
        for(int i = 0; i < mWidgetVisibilityArray.length; i++)
        {
            mWidgetVisibilityArray[i] = false;
        }

        int state = mGameState.getGameStateKey();

        // Game state keys
        switch (state)
        {
            case Keys.STATE_START:
                mWidgetVisibilityArray[ID_CARD_IMAGE] = true;
                mWidgetVisibilityArray[ID_BUTTON_START_NIGHT] = isRoomCreator();
                break;

            case Keys.STATE_DEFAULT:
                mWidgetVisibilityArray[ID_CARD_IMAGE] = true;
                mWidgetVisibilityArray[ID_BUTTON_START_NIGHT] = isRoomCreator();
                break;

            case Keys.STATE_NIGHT:
                mWidgetVisibilityArray[ID_CARD_IMAGE] = true;
                mWidgetVisibilityArray[ID_BUTTON_START_NIGHT] = isRoomCreator();
                // At night, the vote button is shown only when the local player's role mask equals
                // MASK_MAFIA.
                mWidgetVisibilityArray[ID_BUTTON_START_VOTE] = mDataCollection.getRole().getMask() == RoleMasks.MASK_MAFIA;
                break;

            case Keys.STATE_VOTING:
                mWidgetVisibilityArray[ID_CARD_IMAGE] = true;
                mWidgetVisibilityArray[ID_BUTTON_START_NIGHT] = isRoomCreator();
                mWidgetVisibilityArray[ID_BUTTON_START_VOTE] = true;
                break;

            case Keys.STATE_AFTER_GAME:
                // After the game, the player list takes the place of the card image.
                mWidgetVisibilityArray[ID_PLAYER_LIST] = true;
                mWidgetVisibilityArray[ID_BUTTON_START_NIGHT] = isRoomCreator();
                break;
        }
    }

    /**
     * No bounds check, so an index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public boolean isWidgetVisible(int widgetIndex)
    {
        return  mWidgetVisibilityArray[widgetIndex];
    }

    /**
     * Leaves at most one button clickable: updateButtonClickable(1) gives [false, true], and
     * DISABLE_ALL_BUTTONS gives [false, false]; an index of 2 or more throws after the reset.
     */
    public void updateButtonClickable(int buttonIndex)
    {
        for(int i = 0; i < mButtonClickableArray.length; i++)
        {
            mButtonClickableArray[i] = false;
        }

        if(buttonIndex != DISABLE_ALL_BUTTONS)
            mButtonClickableArray[buttonIndex] = true;
    }

    public boolean isButtonEnabled(int buttonIndex)
    {
        return  mButtonClickableArray[buttonIndex];
    }

    public boolean isRoomCreator()
    {
        // Asks MyDevice on every call, so the answer tracks its current value.
        return MyDevice.getInstance().isRoomCreator();
    }

}
