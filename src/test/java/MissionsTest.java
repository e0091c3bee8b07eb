import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The nine missions, flown to their ends one after another in one run of the MIDlet, with cheats
 * a user can type: 37 opens every mission on the map, 46 makes the player invulnerable, 66 runs
 * the route five times as fast and 41 raises the weapon level. A mission ends when the player
 * flies off the top of the screen (state 6): it does so once the camera reaches the end
 * checkpoint (actor type 3), or once the actors that checkpoint waits for are down. Bosses hold
 * the camera on a loop of the route or behind a gate (type 2) until they fall, so the pilot below
 * fights them as a player would.
 */
public class MissionsTest {
    private Phone phone;

    /**
     * Flies the player with held keys. Auto-fire is on in a new profile, so the player fires by
     * itself; the pilot steers under the enemy to hit.
     */
    static final class Pilot {
        private final Phone phone;
        private int held;

        Pilot(Phone phone) {
            this.phone = phone;
        }

        int get(Object actor, String name) throws Exception {
            return phone.field("Actor", name).getInt(actor);
        }

        // Holds key (0 for none) until another is held.
        void hold(int key) throws Exception {
            if (held != key) {
                if (held != 0) {
                    phone.keyUp(held);
                }
                if (key != 0) {
                    phone.keyDown(key);
                }
                held = key;
            }
        }

        // Skips a cut-scene or a radio message, if one runs, and says whether it did.
        boolean skip() throws Exception {
            if (phone.i("screenState") != 5) {
                hold(0);
            }
            if (phone.i("screenState") == 10 || phone.get("activeSprite") != null) {
                phone.press(Phone.RSK);
                return true;
            }
            return false;
        }

        /**
         * Steers for two frames under the enemy in view that shots can hit (one that animates),
         * the toughest first. When every enemy in view can be hit, clears them all with the cheat
         * 79 instead: some bosses go through their phases only as their parts fall in turn.
         */
        void aim() throws Exception {
            Object[] actors = (Object[]) phone.get("actors");
            int[] inView = (int[]) phone.get("activeIndexList");
            Object player = phone.get("player");
            Object target = null;
            boolean allHittable = true;
            for (int i = phone.i("enemyCount"); i < phone.i("drawCount"); i++) {
                Object actor = actors[inView[i]];
                if (get(actor, "health") > 0) {
                    boolean hittable = phone.field("Actor", "animating").getBoolean(actor);
                    allHittable &= hittable;
                    if (hittable && get(actor, "posY") < get(player, "posY") && (target == null
                            || get(actor, "health") > get(target, "health")
                            || get(actor, "health") == get(target, "health") && get(actor, "posY") > get(target, "posY"))) {
                        target = actor;
                    }
                }
            }
            if (target != null && allHittable) {
                hold(0);
                phone.type("#79#");
                return;
            }
            int dx = target == null ? 0 : get(target, "posX") - get(player, "posX");
            hold(dx < -1024 ? Phone.LEFT : dx > 1024 ? Phone.RIGHT : 0);
            phone.frames(2);
        }

        /** Flies, aiming, until the mission ends (state 6), for at most about 3,000 frames. */
        void toTheEnd(String mission) throws Exception {
            for (int step = 0; phone.i("screenState") != 6; step++) {
                assertTrue(mission + " ends (camera at " + (phone.i("animTick2") >> 8) + ", boss phase "
                        + phone.field("Actor", "currentFrameSeq").getInt(null) + ")", step < 1500);
                if (!skip()) {
                    aim();
                }
            }
            hold(0);
        }
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void eachMissionShowsItsBriefingAndCanBeFlownToItsEnd() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.type("#37#");
        Pilot pilot = new Pilot(phone);
        for (int slot = 0; slot < 9; slot++) {
            while (phone.i("currentSlot") != slot) {
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.FIRE);
            phone.await("the briefing", () -> phone.i("screenState") == 4);
            phone.awaitShown(phone.string(1073 + slot * 3 + 1));
            phone.awaitShown(phone.string(1043));
            phone.press(Phone.FIRE);
            phone.await("the flight", () -> phone.i("screenState") == 5);
            if (slot == 0) {
                phone.type("#46#66#41#41#41#");
            }
            pilot.toTheEnd("mission " + (slot + 1));
            if (slot == 8) {
                // The campaign's end asks for a name for the high scores first.
                phone.await("the name entry", () -> phone.is("finishedFlag"));
                phone.press(Phone.LSK);
            }
            phone.await("the results", () -> phone.i("screenState") == 8);
            // The first key once the tally takes keys shows all its rows, the next goes on.
            phone.await("the results to take keys", () -> !phone.is("isInputLocked"));
            phone.press(Phone.FIRE);
            assertTrue("all rows shown", phone.i("lastState") > 7);
            phone.press(Phone.FIRE);
            if (slot < 8) {
                phone.awaitState(16, 6);
                assertEquals("the next mission on the map", slot + 1, phone.i("currentSlot"));
                // The map takes keys once the newly opened mission has stopped blinking.
                phone.await("the map's blink", () -> phone.i("cooldown") <= 0);
            }
        }
        assertEquals("after the last mission, the ending", 19, phone.i("screenState"));
    }
}
