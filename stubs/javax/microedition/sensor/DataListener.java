// Stand-in for JSR-256 (javax.microedition.sensor), which MicroEmulator 2.0.4 does not ship.
package javax.microedition.sensor;

public interface DataListener {
    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
