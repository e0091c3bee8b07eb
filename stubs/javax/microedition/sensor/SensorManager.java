// Stand-in for JSR-256 (javax.microedition.sensor), which MicroEmulator 2.0.4 does not ship.
// The phone has one sensor: the accelerometer of org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

import org.microemu.cldc.sensor.Connection;

public final class SensorManager {
    private SensorManager() {
    }

    /**
     * contextType is ignored here; JSR-256 also matches on it.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (quantity != null && !quantity.equals(Connection.QUANTITY)) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] {Connection.INFO};
    }
}
