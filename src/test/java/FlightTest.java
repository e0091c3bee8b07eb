import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

/**
 * In-mission play (state 5), mostly in mission 1. The actors are GameCanvas.actors; those updated
 * this frame are the first activeCount entries of activeIndexList. An actor's type is Actor.actorType;
 * the player's shots are type 9 with a non-zero low byte in effectCode (the weapon's effect id), and
 * pickups are type 28 with their kind in effectCode's top byte. The player is steered by holding
 * the arrow keys, frame by frame, as a user does.
 */
public class FlightTest {
    private Phone phone;
    // The arrow keys held down, bits 1 up, 2 down, 4 left, 8 right.
    private int held;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private int get(Object actor, String name) throws Exception {
        return phone.field("Actor", name).getInt(actor);
    }

    private boolean is(Object actor, String name) throws Exception {
        return phone.field("Actor", name).getBoolean(actor);
    }

    // The live actors of a type updated this frame.
    private List<Object> actors(int type) throws Exception {
        Object[] actors = (Object[]) phone.get("actors");
        int[] updated = (int[]) phone.get("activeIndexList");
        List<Object> found = new ArrayList<Object>();
        // Only the first activeCount entries are updated this frame. The rest of activeIndexList
        // is stale.
        for (int i = 0; i < phone.i("activeCount"); i++) {
            Object actor = actors[updated[i]];
            if (get(actor, "actorType") == type && !is(actor, "expired")) {
                found.add(actor);
            }
        }
        return found;
    }

    // The player's shots of effect id (any effect when 0) in flight.
    private int shots(int effect) throws Exception {
        int count = 0;
        for (Object actor : actors(9)) {
            int id = get(actor, "effectCode");
            // A shot has a non-zero low byte. Ids of 0x10000 and above are left out. Effect 22
            // matches only id 0x16.
            if ((id & 0xFF) != 0 && id < 0x10000 && (effect == 0 || id == effect)) {
                count++;
            }
        }
        return count;
    }

    private Object pickup(int kind) throws Exception {
        for (Object actor : actors(28)) {
            // Kind 9 is 0x09000000. active3 turns false once the pickup is collected.
            if (get(actor, "effectCode") == kind << 24 && is(actor, "active3")) {
                return actor;
            }
        }
        return null;
    }

    // Holds the arrow keys that move the player toward {x, y} (8.8, screen), frame after frame, until done.
    private void steer(String what, Callable<int[]> to, Callable<Boolean> done) throws Exception {
        for (int frame = 0; !done.call().booleanValue(); frame++) {
            // The 400-frame bound turns a target that is never reached into a failure instead of
            // an endless loop.
            assertTrue("steering to " + what, frame < 400);
            Object player = phone.get("player");
            int[] target = to.call();
            int dx = target[0] - get(player, "localX");
            int dy = target[1] - get(player, "localY");
            // The 512 (2-pixel) dead zone stops the keys flickering at the target. Both axes can
            // be held at once, giving a diagonal.
            hold((dx > 512 ? 8 : dx < -512 ? 4 : 0) | (dy > 512 ? 2 : dy < -512 ? 1 : 0));
            phone.frames(1);
        }
        // All keys are let go, so the next step starts with none held.
        hold(0);
    }

    private void hold(int keys) {
        int[] codes = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        for (int n = 0; n < 4; n++) {
            int bit = 1 << n;
            // Only changes are sent: a key held across frames stays down rather than being pressed
            // again each frame.
            if ((keys & bit) != 0 && (held & bit) == 0) {
                phone.keyDown(codes[n]);
            } else if ((keys & bit) == 0 && (held & bit) != 0) {
                phone.keyUp(codes[n]);
            }
        }
        held = keys;
    }

    private static int[] at(int x, int y) {
        return new int[] {x, y};
    }

    @Test
    public void weaponsShootEnemiesForScorePickupsAndHitsCostALife() throws Exception {
        phone = Phone.toMainMenu("memory");
        // Auto-fire off, so that shots come from the fire key only.
        phone.switchAutoFire();
        phone.newGameToMap();
        phone.launch();
        // Invulnerable (cheat 46) until the hit below: an earlier hit would spend a life and, as
        // the player comes back, launch a strike of its own.
        phone.type("#46#");
        assertEquals("no shot without the fire key", 0, shots(0));
        phone.keyDown(Phone.FIRE);
        phone.await("fire to shoot", () -> shots(0) > 0);
        phone.keyUp(Phone.FIRE);
        phone.await("the shots to leave the screen", () -> shots(0) == 0);
        phone.keyDown('5');
        phone.await("5 to shoot", () -> shots(0) > 0);
        phone.keyUp('5');

        // The support strike (type 28, effect 0x220000) needs the gauge full (Actor.strikeGauge 300) and empties it.
        assertEquals(300, phone.field("Actor", "strikeGauge").getInt(null));
        phone.type("0");
        assertEquals("0: the strike", 1, strikes());
        int gauge = phone.field("Actor", "strikeGauge").getInt(null);
        // The bound is below 10, not 0, because the gauge refills between the strike and this
        // read.
        assertTrue("the gauge emptied", gauge < 10);
        // With the gauge not yet full, 0 launches nothing.
        phone.type("0");
        assertTrue("0 again: the gauge goes on filling", phone.field("Actor", "strikeGauge").getInt(null) > gauge);
        assertTrue("no second strike", strikes() <= 1);

        // The special (effect 22) needs power 3; the power comes from medals, and mission 1 has
        // two (the medal trio's and the four-ship chain's), so it is set here.
        phone.type("*");
        assertEquals("* without power", 0, shots(22));
        // Set directly, since the mission's medals alone are too few to reach 3.
        phone.field("specialCharge").setInt(null, 3);
        phone.type("*");
        phone.await("* to fire the special", () -> shots(22) > 0);
        phone.await("its second shot spends the power", () -> phone.i("specialCharge") == 0);

        // The first trio (type 24, health 8, 150 points a kill) and the weapon it leaves.
        phone.type("#66#");
        phone.keyDown(Phone.FIRE);
        final List<Object> trio = new ArrayList<Object>();
        phone.await("the first trio", () -> {
            trio.addAll(actors(24));
            return trio.size() == 3;
        });
        // Steering ends at the first damage to the lead plane, which shows the shots are reaching
        // the trio.
        final int health = get(trio.get(0), "health");
        steer("under the trio", () -> at(get(trio.get(0), "localX"), get(phone.get("player"), "localY")),
                () -> get(trio.get(0), "health") < health);
        // Each is taken back into the pool once down, so it is counted as it falls.
        final Set<Object> down = new HashSet<Object>();
        phone.await("the trio shot down", () -> {
            for (Object enemy : trio) {
                if (get(enemy, "health") <= 0) {
                    down.add(enemy);
                }
            }
            return down.size() == 3;
        });
        // A kill is counted on the update after the fatal hit.
        phone.frames(2);
        phone.keyUp(Phone.FIRE);
        assertEquals("kills", 3, phone.i("killCount"));
        // 3 kills × 150 points (killScore[24]) = 450.
        assertEquals("score", 3 * 150, phone.i("missionPoints"));
        phone.await("the weapon pickup", () -> pickup(9) != null);
        final Object weapon = pickup(9);
        steer("the weapon pickup", () -> at(get(weapon, "localX"), get(weapon, "localY")), () -> !is(weapon, "active3"));
        assertEquals("weapon level up", 1, phone.field("Actor", "weaponLevel").getInt(null));

        // A hit (a shot, or flying into an enemy) costs health, a life and two weapon levels; the
        // player comes back.
        phone.await("an enemy", () -> !actors(8).isEmpty());
        // Cheat 46 is toggled off, so the hit counts.
        phone.type("#46#");
        final Object player = phone.get("player");
        int lives = phone.i("livesLeft");
        // The weapon level is followed frame by frame up to the hit, as pickups on the way may
        // raise it; {before the hit, after it}.
        final int[] level = {0, 0};
        // Toward the first fighter (type 8) in view, chosen anew each frame as they come and go;
        // the last radio message, if it comes meanwhile, is skipped.
        steer("into an enemy", () -> {
            List<Object> enemies = actors(8);
            // With no fighter in view the target is the player itself, so no key is held.
            Object target = enemies.isEmpty() ? player : enemies.get(0);
            return at(get(target, "localX"), get(target, "localY"));
        }, () -> {
            // Screen state 10 is the radio message. RSK skips it, so the flight goes on.
            if (phone.i("screenState") == 10) {
                phone.press(Phone.RSK);
            }
            return phone.onDisplay(() -> {
                boolean hit = get(player, "health") < 100;
                // level[0] follows the weapon level up to the hit. level[1] is the level read on
                // the frame the hit shows.
                level[hit ? 1 : 0] = phone.field("Actor", "weaponLevel").getInt(null);
                return hit;
            });
        });
        assertEquals("a life lost", lives - 1, phone.i("livesLeft"));
        // For example, level 1 before the hit gives max(0, -1) = 0.
        assertEquals("weapon level down", Math.max(0, level[0] - 2), level[1]);
        // 100 is the player's full health.
        phone.await("the player back at full health", () -> get(player, "health") == 100);
    }

    @Test
    public void theOpeningCutSceneAndTheRadioMessageGoOnOrAreSkippedWithTheirKeys() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.press(Phone.FIRE);
        phone.await("the briefing's \"press 5\"", () -> phone.i("screenState") == 4 && phone.i("stateStep") >= 100);
        phone.press(Phone.FIRE);
        phone.await("the opening cut-scene", () -> phone.get("cutsceneActor") != null);
        phone.awaitShown(phone.string(1013));
        phone.press(Phone.LSK);
        // LSK opens no pause menu here: the screen stays in flight.
        assertEquals("no pause in a cut-scene", 5, phone.i("screenState"));
        phone.press(Phone.RSK);
        assertEquals("skipped at once", null, phone.get("cutsceneActor"));

        // Mission 1's first message has two pages, strings 236 and 237 (GameCanvas.radioPage 0 and 1).
        phone.await("the radio", () -> phone.i("screenState") == 10);
        // The page is checked as it lays out in 172 pixels.
        phone.awaitShown(phone.string(236), 172);
        phone.press(Phone.FIRE);
        // Left-aligned in 172 pixels, it takes two lines: its last word is on the second.
        String page2 = phone.string(237);
        // The second page is checked by the last word after its final space, which lands on its
        // second line.
        phone.awaitShown(page2.substring(page2.lastIndexOf(' ') + 1));
        assertEquals(1, phone.i("radioPage"));
        phone.press(Phone.RSK);
        phone.await("the flight", () -> phone.i("screenState") == 5);
        assertFalse(phone.is("radioShowing"));
    }

    @Test
    public void theTimerOfMission8ShowsAndCountsDown() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.type("#37#");
        phone.press(Phone.LEFT);
        // From the first mission, one LEFT goes round to index 8 and a second LEFT reaches index
        // 7. Missions count from 0, so index 7 is mission 8.
        phone.press(Phone.LEFT);
        assertEquals(7, phone.i("currentMission"));
        phone.launch();
        phone.type("#66#");
        // The timer (actor type 53) starts once the first formation is in: GameCanvas.countdownLeft frames are left of countdownLength.
        phone.await("the timer", () -> phone.i("countdownLeft") > 0);
        assertEquals(600, phone.i("countdownLength"));
        phone.awaitShown(phone.string(1118));
        int left = phone.i("countdownLeft");
        phone.frames(10);
        // The test asks for at least 8 of the 10 frames, since the reads can fall between frames.
        assertTrue("it counts down a frame at a time", left - phone.i("countdownLeft") >= 8);
        // Track 17 is the mission-timer music.
        phone.await("its sound", () -> phone.i("musicTrack") == 17);
    }

    private void pause() throws Exception {
        phone.press(Phone.LSK);
        phone.await("the pause menu", () -> phone.i("screenState") == 3 && phone.i("menuScene") == 16);
        phone.awaitShown(phone.string(1031));
    }

    private void awaitFlight() throws Exception {
        phone.await("the flight", () -> phone.i("screenState") == 5);
    }

    @Test
    public void thePauseMenuResumesOpensOptionsAndHelpAndQuitsAfterAsking() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.launch();
        pause();
        phone.press(Phone.FIRE);
        awaitFlight();
        pause();
        // RSK resumes the flight just as FIRE does.
        phone.press(Phone.RSK);
        awaitFlight();
        pause();
        phone.select(1);
        phone.await("the options", () -> phone.i("menuScene") == 12);
        // back(16) returns to the pause menu, scene 16.
        phone.back(16);
        phone.select(2);
        phone.await("the help", () -> phone.i("screenState") == 12);
        phone.back(16);
        phone.select(3);
        phone.awaitState(7, 1);
        phone.awaitShown(phone.string(1007) + phone.string(1010), 150);
        // Backing out of the question keeps the game going.
        phone.back(16);
        phone.select(3);
        phone.awaitState(7, 1);
        // LSK confirms quitting, which leads to the main menu (scene 3) and its music, track 18.
        phone.press(Phone.LSK);
        phone.await("the main menu", () -> phone.i("screenState") == 3 && phone.i("menuScene") == 3);
        phone.await("the menu music", () -> phone.i("musicTrack") == 18);
    }

    private int strikes() throws Exception {
        int count = 0;
        for (Object actor : actors(28)) {
            // 0x220000 is the strike's effectCode.
            if (get(actor, "effectCode") == 0x220000) {
                count++;
            }
        }
        return count;
    }
}
