import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager: a thread that starts the sounds the game asks for through MMAPI players, one
 * music track and one effect at a time, at the game's volume (GameCanvas.volumeLevel). Sound id n is
 * the WAV file /s<n>.wav. Tracks 0 (in flight), 1-4 (levels), 17 (mission timer) and 18 (menus)
 * are music and loop; the others are effects played once. GameCanvas.musicTrack holds the music
 * track playing, -1 when none. All state is static and guarded by the class.
 */
final class DeviceProfile extends Thread {
    /**
     * The sound thread runs while this is true. GloftHAWX.destroyApp clears it, and the thread
     * then stops every sound before it ends.
     */
    static boolean active = true;
    // The first-run volume, and the volume the sound option switches back on to.
    static int defaultVolume = 80;
    static int soundOnVolume = 80;
    // The track asked for that the thread has not started yet, and the track to load ahead; -1 = none.
    static int queuedTrack = -1;
    static int preloadTrack = -1;

    /**
     * The preloaded players, indexed by sound id, so only ids 0..19 can be started or preloaded. A
     * larger id throws here.
     */
    private static final Player[] loaded = new Player[20];
    private static Player music;
    private static Player effect;
    private static int effectId = -1;
    // The next start of resumeTrack continues from resumeTime, where the music last stopped.
    private static int resumeTrack = -1;
    private static long resumeTime;
    // The players started and not yet ended, as their events tell (not every player reports its state).
    private static final Vector started = new Vector();
    /**
     * Dropping a player from started on any end, stop, close or error is what makes playing() turn
     * false.
     */
    private static final PlayerListener ENDS = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object data) {
            if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(CLOSED) || event.equals(ERROR)) {
                started.removeElement(player);
            }
        }
    };

    public void run() {
        while (active) {
            update();
            GameCanvas.pauseFor(20);
        }
        stopAll();
    }

    // Starts the track asked for and loads the one asked for ahead.
    void update() {
        // One pass starts at most one sound. A second request made before the pass replaces the
        // first, which is then never played.
        synchronized (DeviceProfile.class) {
            int track = queuedTrack;
            queuedTrack = -1;
            if (track >= 0) {
                start(track);
            }
            track = preloadTrack;
            preloadTrack = -1;
            // A sound that is already loaded ahead is not loaded twice.
            if (track >= 0 && loaded[track] == null) {
                loaded[track] = load(track);
            }
        }
    }

    // Plays sound id; asking again for a sound that is playing changes nothing.
    void playEffect(int id) {
        // An id still waiting in queuedTrack also counts as active, so asking again before the
        // thread runs does not restart it.
        if (!isSoundActive(id)) {
            queuedTrack = id;
        }
    }

    // Replaces the track waiting to start; a negative id leaves none.
    void playTrack(int id) {
        queuedTrack = id;
    }

    // Stops what is playing; the music remembers where it was.
    void reset() {
        synchronized (DeviceProfile.class) {
            // The position is saved only while the music is really running. Otherwise the earlier
            // resumeTime is kept.
            if (playing(music)) {
                resumeTime = music.getMediaTime();
            }
            close(music);
            close(effect);
            music = null;
            effect = null;
            effectId = -1;
            GameCanvas.musicTrack = -1;
        }
    }

    // Stops everything and frees the sounds loaded ahead; the music forgets where it was.
    void stopAll() {
        synchronized (DeviceProfile.class) {
            reset();
            for (int i = 0; i < loaded.length; i++) {
                close(loaded[i]);
                loaded[i] = null;
            }
            // Cleared after reset, so the next start of any track begins at the top.
            resumeTrack = -1;
        }
    }

    boolean isPlaying() {
        return playing(music) || playing(effect);
    }

    // Whether sound id is playing or about to start.
    static synchronized boolean isSoundActive(int id) {
        // && binds before ||, so each id is matched only against its own player.
        return id == queuedTrack || id == GameCanvas.musicTrack && playing(music) || id == effectId && playing(effect);
    }

    static boolean isMusicTrack(int id) {
        return id >= 0 && id <= 4 || id == 17 || id == 18;
    }

    // Ends the music track id, if it is the one playing.
    static synchronized void stopTrack(int id) {
        if (GameCanvas.musicTrack == id) {
            close(music);
            music = null;
            GameCanvas.musicTrack = -1;
        }
    }

    // The next start of track id continues where the music stopped.
    static synchronized void setResumeTrack(int id) {
        resumeTrack = id;
    }

    // Starts track id again, from where it stopped.
    static synchronized void play(int id) {
        setResumeTrack(id);
        queuedTrack = id;
    }

    static void prepare(int id) {
        preloadTrack = id;
    }

    private static void start(int id) {
        // A preloaded player is used once. Its slot is emptied so stopAll cannot close it while it
        // plays as music or effect.
        Player player = loaded[id] != null ? loaded[id] : load(id);
        loaded[id] = null;
        // When loading fails, nothing changes: the old music or effect is closed only after a new
        // player exists.
        if (player == null) {
            return;
        }
        try {
            if (isMusicTrack(id)) {
                close(music);
                music = player;
                GameCanvas.musicTrack = id;
                // A loop count of -1 repeats the track until it is closed.
                player.setLoopCount(-1);
                if (id == resumeTrack) {
                    player.setMediaTime(resumeTime);
                }
                // Any music start uses up the resume request, whether it matched or not.
                resumeTrack = -1;
            } else {
                close(effect);
                effect = player;
                effectId = id;
            }
            // Some players have no volume control. They play at their own level.
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(GameCanvas.volumeLevel);
            }
            player.addPlayerListener(ENDS);
            // Recorded before start, so an end event cannot arrive before the entry it removes.
            started.addElement(player);
            player.start();
        } catch (Exception e) {
            close(player);
        }
    }

    private static Player load(int id) {
        try {
            InputStream in = DeviceProfile.class.getResourceAsStream("/s" + id + ".wav");
            Player player = Manager.createPlayer(in, "audio/x-wav");
            // Realized and prefetched at load, so start() has less left to do. Loading ahead in
            // update() uses this.
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean playing(Player player) {
        // Tracked by events rather than getState, since not every player reports its state.
        return player != null && started.contains(player);
    }

    private static void close(Player player) {
        if (player != null) {
            started.removeElement(player);
            player.close();
        }
    }
}
