import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/**
 * Sound with the sound on (menu music and sound off: StartTest). The sound manager DeviceProfile
 * plays sound n from /s<n>.wav through MicroEmulator's players, into the null audio device; its
 * music track playing is GameCanvas.musicTrack, its effect effectId. MicroEmulator's players have no
 * VolumeControl, so the volume can't be seen here.
 */
public class SoundTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private Object music() throws Exception {
        // This is a static field of DeviceProfile that holds the player of the current music.
        return phone.field("DeviceProfile", "music").get(null);
    }

    @Test
    public void inFlightTheLevelMusicTheLoopAndTheEffectsPlay() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.launch();
        phone.await("mission 1's music, track 1 for its tile set /C_1", () -> phone.i("musicTrack") == 1);
        Object music = music();
        phone.frames(10);
        // The same player object after 10 frames shows that the track is not restarted each frame.
        assertSame("the music plays on, not started again", music, music());
        // The '0' key calls in the support strike.
        phone.press('0');
        phone.await("the support strike's effect, 12", () -> phone.field("DeviceProfile", "effectId").getInt(null) == 12);
        // What a boss, or a radio message that keeps the action going, sets.
        phone.field("actionMusicOn").setBoolean(null, true);
        phone.await("the in-flight loop, track 0", () -> phone.i("musicTrack") == 0);
    }

    @Test
    public void theLevelMusicFollowsTheTileSet() throws Exception {
        phone = Phone.toMainMenu("memory");
        // playLevelMusic is private, so it is opened with setAccessible and called through a
        // MethodHandle on the display thread, as the game calls it.
        Method method = phone.game.getDeclaredMethod("playLevelMusic");
        method.setAccessible(true);
        final MethodHandle detect = MethodHandles.lookup().unreflect(method);
        String[] tileSets = {"/C_1", "/D_1", "/CT_1", "/J_1"};
        for (int n = 0; n < 4; n++) {
            // The tile sets map to tracks in turn: /C_1 to 1, /D_1 to 2, /CT_1 to 3, /J_1 to 4.
            final int track = n + 1;
            phone.field("backgroundTilesetPath").set(null, tileSets[n]);
            phone.onDisplay(() -> {
                try {
                    detect.invoke();
                } catch (Throwable t) {
                    // invoke() throws Throwable, which the lambda cannot pass on.
                    throw new IllegalStateException(t);
                }
                return null;
            });
            phone.await(tileSets[n] + ": track " + track, () -> phone.i("musicTrack") == track);
        }
    }
}
