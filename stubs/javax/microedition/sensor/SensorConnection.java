// Stand-in for JSR-256 (javax.microedition.sensor), which MicroEmulator 2.0.4 does not ship.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
