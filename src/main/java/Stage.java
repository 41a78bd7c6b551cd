/*
 * Wraps one MIDI resource in a lazily built media player and starts, stops and frees it on
 * request. play builds the player on first use, but only while the sound setting is on. stop keeps
 * the player for a later restart, and release closes it so the next play builds a fresh one. Once
 * a build has failed, unplayable is set and every later play returns at once.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One piece of music: a MIDI file at the jar root ("/bg.o", "/ft.o") played through the MIDP media
 * API. It is heard only while the sound setting is on (GameCanvas.settingsData[0] == 1). Every
 * media error is swallowed, so a phone or emulator without a synthesizer just stays silent.
 */
public class Stage {
    private String resource;
    private Player player;
    // Set when building the player failed; there is no second try (no synthesizer, bad file).
    private boolean unplayable;

    /**
     * Remembers the music resource. The player itself is built by the first play() while sound is
     * on, so a game with sound off never opens the MIDI device.
     */
    public Stage(String res) {
        this.resource = res;
    }

    // Builds and prefetches the player. On any failure the player stays null and the music is
    // marked unplayable.
    private void createPlayer() {
        // A null resource leaves the player null, so play returns without sound.
        if (resource == null || unplayable) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            if (in == null) {
                unplayable = true;
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            // realize and then prefetch acquire the decoder and the data ahead of time, so the
            // start in play has less to do.
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            closePlayer();
            unplayable = true;
        }
    }

    private void closePlayer() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
        player = null;
    }

    /**
     * Starts the music from the beginning. loop true repeats it until stop(); false plays it once.
     * Does nothing while the sound setting is off, so callers that do not check the setting (the
     * game start) stay silent too.
     */
    public void play(boolean loop) {
        // The setting is read on every call, so turning sound off takes effect at the next play.
        if (GameCanvas.settingsData == null || GameCanvas.settingsData[0] != 1) {
            return;
        }
        if (player == null) {
            createPlayer();
        }
        if (player == null) {
            return;
        }
        try {
            // The loop count can only be changed on a player that is not running.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            try {
                // Rewinding has its own try, so a player that cannot seek still starts, from
                // wherever it stopped.
                player.setMediaTime(0);
            } catch (Throwable e) {
            }
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            // The player stays built, so the next play restarts it from the beginning without a
            // rebuild.
            player.stop();
        } catch (Throwable e) {
        }
    }

    /**
     * Stops the music and frees the player. A later play() builds a new one (unless building it
     * failed before).
     */
    public void release() {
        stop();
        closePlayer();
    }
}
