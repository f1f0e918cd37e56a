/*
 * Plays the game's night-phase voice clips through one lazily created SoundPool. The four clips
 * load in the constructor in a fixed order. Each INDEX_ constant is a position in that order, so
 * loadSounds and the constants must change together.
 */
package ru.zennorix.mafiamultiplayer.Tools;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

import ru.zennorix.mafiamultiplayer.Core.BossApplication;
import ru.zennorix.mafiamultiplayer.R;

public class SoundManager {

    private static SoundManager mSoundManager;
    private SoundPool mSoundPool;
    private ArrayList<Integer> mSounds;

    public final static int INDEX_START_NIGHT_REC = 0;
    public final static int INDEX_END_NIGHT_REC = 1;
    public final static int INDEX_MAFIA_AWAKES_REC = 2;
    public final static int INDEX_MAFIA_FALLS_ASLEEP = 3;

    private SoundManager() {
        // At most one stream plays at a time, so a new clip can cut off one still sounding.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSounds = new ArrayList<>();
        loadSounds();

    }

    public static SoundManager getSoundManager() {
        if (mSoundManager == null) {
            mSoundManager = new SoundManager();
        }
        return mSoundManager;
    }

    private void loadSounds() {
        mSounds.add(mSoundPool.load(BossApplication.boss().getApplicationContext(), R.raw.start_night_voice, 1));
        mSounds.add(mSoundPool.load(BossApplication.boss().getApplicationContext(), R.raw.end_night_voice, 1));
        mSounds.add(mSoundPool.load(BossApplication.boss().getApplicationContext(), R.raw.mafia_awakes, 1));
        mSounds.add(mSoundPool.load(BossApplication.boss().getApplicationContext(), R.raw.mafia_falls_asleep, 1));
    }

    public void playSound(int soundPosition) {
        // This plays at full volume, priority 1, with no looping and at normal rate. SoundPool
        // loads asynchronously, so a clip played right after creation may stay silent.
        mSoundPool.play(mSounds.get(soundPosition), 1, 1, 1, 0, 1);
    }
}
