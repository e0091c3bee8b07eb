/*
 * Tests tilt control through the accelerometer stub, whose reading the sensor.tilt system property
 * sets: in flight a tilt of x 400 must move the player's plane far to the left and a level reading
 * must stop it, and after the options toggle the same tilt must leave the plane in place. The
 * plane's position is read through reflection as Actor.localX on the game's player object.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tilt control: with microedition.sensor.version set, the game's initSensor finds the
 * accelerometer stand-in, which reports the reading of sensor.tilt ("x,y"; level is 0,270) every
 * 50 ms to GameCanvas.dataReceived. A tilt to x 400 is the left arrow to the game.
 */
public class TiltTest {
    private Phone phone;

    /**
     * The properties must be set before the phone starts, so the game's initSensor finds a sensor
     * and its first readings are level.
     */
    @Before
    public void sensor() {
        System.setProperty("microedition.sensor.version", "1.0");
        System.setProperty("sensor.tilt", "0,270");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
        // Both properties are cleared because they are JVM-wide and would otherwise give a sensor
        // to test classes that run later in the same JVM.
        System.clearProperty("microedition.sensor.version");
        System.clearProperty("sensor.tilt");
    }

    private int x() throws Exception {
        return phone.field("Actor", "localX").getInt(phone.get("player"));
    }

    @Test
    public void tiltingMovesThePlaneInFlightAndLevelStopsIt() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.launch();
        final int start = x();
        System.setProperty("sensor.tilt", "400,270");
        // The plane has to travel more than 10000 localX units, so a small drift doesn't pass for
        // a tilt.
        phone.await("the plane to fly left", () -> x() < start - 10000);
        System.setProperty("sensor.tilt", "0,270");
        // These three frames let a level reading, which the stub sends every 50 ms, reach the game
        // before x is taken; the next five frames must then leave it unchanged.
        phone.frames(3);
        int x = x();
        phone.frames(5);
        assertEquals("level: the plane stops", x, x());
    }

    @Test
    public void withTheOptionOffTiltingMovesNothing() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.select(3);
        phone.await("the options", () -> phone.i("menuScene") == 12);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.back(3);
        phone.newGameToMap();
        phone.launch();
        int x = x();
        System.setProperty("sensor.tilt", "400,270");
        // Ten frames with the tilt held at x 400; with the option on, the first test shows this
        // tilt moving the plane.
        phone.frames(10);
        assertEquals("the plane stays", x, x());
    }
}
