/*
 * Records which sound resources a SoundPool plays. load remembers the resource behind each sound
 * id it returns, and _play looks that id up and appends the resource to the shared played list
 * before Robolectric's own play runs.
 */
package ralrelia;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's speaker: SoundPool as Robolectric's, noting every sound it plays by its resource. */
@Implements(SoundPool.class)
public class PhoneSpeaker extends ShadowSoundPool {

    /** The resources played, in order; PhoneRule empties it. */
    public static final List<Integer> played = new CopyOnWriteArrayList<>();

    /**
     * Maps each sound id from load to its resource; it is per pool instance, so an id loaded
     * through another pool is not found here.
     */
    private final SparseIntArray resources = new SparseIntArray();

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        resources.put(soundId, resId);
        return soundId;
    }

    @Implementation
    @Override
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        // The lookup happens before delegating, so the list grows even if play returns 0; an id
        // never loaded here adds 0, SparseIntArray's default.
        played.add(resources.get(soundId));
        return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
    }
}
