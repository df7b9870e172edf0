/*
 * Sets the volume of each sound player right after the parent's loadNext loads it.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class VolumePlayer extends SoundEffectPlayer {
    public VolumePlayer(boolean enabled, boolean flag) {
        super(enabled, flag);
    }

    @Override
    public int loadNext() throws Exception {
        int value = super.loadNext();
        int i = this.nextIndex - 1;
        // Only a load returning 1 or more, at index below 16 or exactly 17, is adjusted.
        if (value < 1 || (i >= 16 && i != 17)) return value;
        Player p = players[i];
        if (p != null) {
            p.realize();
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            int level;
            // Index 17 is started and stopped at level 0, then left at 100; the others get 90.
            if (i == 17) {
                vc.setLevel(0);
                p.start();
                p.stop();
                level = 100;
            } else {
                level = 90;
            }
            vc.setLevel(level);
        }
        return value;
    }
}
