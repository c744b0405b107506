/*
 * Loads tone-format sound resources into static Sound objects once and plays each by name, with
 * every player gated by the musicEnabled flag. Each play method records its Sound in sound, which
 * setMusicEnabled(false) and stopMusic use to stop whatever started last. loadSounds must have
 * succeeded before any play method is used, because the players use the fields directly.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundBank {

    private static Sound pickupSound;
    private static Sound damageSound;
    private static Sound enemyHitSound;
    private static Sound enemyDieSound;
    private static Sound gameOverSound;
    // when title appears
    private static Sound titleSound;
    private static Sound bonusSound;
    private static Sound openSound;
    private static Sound storySound;
    private static Sound bossSound;
    private static Sound endSound;

    /**
     * The Sound started most recently, or null after stopMusic; earlier sounds that are still
     * playing are not tracked.
     */
    private static Sound sound = null;

    /**
     * Gates sound effects as well as music, since every play method checks it.
     */
    private static boolean musicEnabled = true;

    public static Sound loadSound(MIDlet midlet, String resource, byte[] buffer) throws Exception {
        // The resource is read with a single read into the caller's buffer, so the tone data is
        // whatever that one call returned, at most buffer.length bytes.
        DataInputStream ds = new DataInputStream(midlet.getClass().getResourceAsStream(resource));
        int size = ds.read(buffer);
        // Copies into an exact-size array because Sound takes the whole array; an empty stream
        // makes read return -1, and this allocation then throws.
        byte[] data = new byte[size];

        System.arraycopy(buffer, 0, data, 0, data.length);

        Sound s = new Sound(data, Sound.FORMAT_TONE);
        ds.close();
        return s;
    }

    public static void loadSounds(MIDlet midlet) {
        try {
            // Every load reuses one 1000-byte buffer; loadSound copies its data out before the
            // next call overwrites it.
            byte[] buffer = new byte[1000];
            // Loads run in this order, and the first failure skips all later ones and leaves their
            // fields null; for example, a failing boss.ott also leaves the title and open sounds
            // unloaded.
            endSound = SoundBank.loadSound(midlet, "/theend.ott", buffer);
            bossSound = SoundBank.loadSound(midlet, "/boss.ott", buffer);
            storySound = SoundBank.loadSound(midlet, "/story.ott", buffer);
            enemyHitSound = SoundBank.loadSound(midlet, "/enemydamage.ott", buffer);
            enemyDieSound = SoundBank.loadSound(midlet, "/enemydie.ott", buffer);
            damageSound = SoundBank.loadSound(midlet, "/damage.ott", buffer);
            gameOverSound = SoundBank.loadSound(midlet, "/gameover.ott", buffer);
            pickupSound = SoundBank.loadSound(midlet, "/pickitem.ott", buffer);
            bonusSound = SoundBank.loadSound(midlet, "/bonus.ott", buffer);
            titleSound = SoundBank.loadSound(midlet, "/title.ott", buffer);
            openSound = SoundBank.loadSound(midlet, "/open.ott", buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        // Disabling also stops the last sound started; enabling does not restart anything.
        if (!enabled && sound != null) {
            sound.stop();
        }
    }

    // 메모:
    // 재생시키고자 하는 sound instance 는 stop() 하지 않고 바로 play 함
    // 마지막으로 재생한 sound instance 는 sound 에 기억해 두었다가 stopMusic 에서 멈춤

    public static void playTitle() {
        if (musicEnabled) {
            // The play argument is the loop count: the title tune repeats 8 times, story, boss and
            // end play twice, and effects play once.
            titleSound.play(8);
            sound = titleSound;
        }
    }

    public static void stopMusic() {
        if (sound != null) {
            sound.stop();
            // Clearing the reference makes a second stopMusic call do nothing.
            sound = null;
        }
    }

    public static void playBonus() {
        if (musicEnabled) {
            bonusSound.play(1);
            sound = bonusSound;
        }
    }

    public static void playOpen() {
        if (musicEnabled) {
            openSound.play(1);
            sound = openSound;
        }
    }

    public static void playPickup() {
        if (musicEnabled) {
            pickupSound.play(1);
            sound = pickupSound;
        }
    }

    public static void playDamage() {
        if (musicEnabled) {
            damageSound.play(1);
            sound = damageSound;
        }
    }

    public static void playEnemyHit() {
        if (musicEnabled) {
            enemyHitSound.play(1);
            sound = enemyHitSound;
        }
    }

    public static void playEnemyDie() {
        if (musicEnabled) {
            enemyDieSound.play(1);
            sound = enemyDieSound;
        }
    }

    public static void playStory() {
        if (musicEnabled) {
            storySound.play(2);
            sound = storySound;
        }
    }

    public static void playBoss() {
        if (musicEnabled) {
            bossSound.play(2);
            sound = bossSound;
        }
    }

    public static void playEnd() {
        if (musicEnabled) {
            endSound.play(2);
            sound = endSound;
        }
    }

    public static void playGameOver() {
        if (musicEnabled) {
            gameOverSound.play(1);
            sound = gameOverSound;
        }
    }

}
