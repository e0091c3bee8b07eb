// Stand-in for JSR-256 (javax.microedition.sensor), which MicroEmulator 2.0.4 does not ship.
package javax.microedition.sensor;

public interface ChannelInfo {
    int TYPE_INT = 2;

    String getName();

    int getDataType();
}
