// Stand-in for a JSR-256 accelerometer, which MicroEmulator 2.0.4 lacks: a device that
// Connector.open("sensor:...") reaches. It sends a reading on its three axes to the listener
// every 50 ms. The reading is the phone held level in the player's hands (x 0, y 270, z 960)
// unless the system property sensor.tilt gives other x,y values (for example -Dsensor.tilt=400,270).
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    public static final String QUANTITY = "acceleration";
    static final String[] AXES = {"axis_x", "axis_y", "axis_z"};
    static final int[] LEVEL = {0, 270, 960};

    public static final SensorInfo INFO = new SensorInfo() {
        public String getUrl() {
            return "sensor:" + QUANTITY + ";contextType=user";
        }

        public String[] getPropertyNames() {
            return new String[0];
        }

        public ChannelInfo[] getChannelInfos() {
            ChannelInfo[] channels = new ChannelInfo[AXES.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = channel(AXES[i]);
            }
            return channels;
        }
    };

    public javax.microedition.io.Connection open(String name) {
        return new Accelerometer();
    }

    static ChannelInfo channel(final String name) {
        return new ChannelInfo() {
            public String getName() {
                return name;
            }

            public int getDataType() {
                return TYPE_INT;
            }
        };
    }

    /** The reading now: level, or the tilt that the sensor.tilt property gives. */
    static int[] reading() {
        int[] values = LEVEL.clone();
        String tilt = System.getProperty("sensor.tilt");
        if (tilt != null) {
            String[] parts = tilt.split(",");
            for (int i = 0; i < parts.length && i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        }
        return values;
    }

    static final class Accelerometer implements SensorConnection, Runnable {
        private volatile DataListener listener;
        private volatile boolean open = true;

        /**
         * bufferSize is ignored: each delivery holds one value per axis, whereas under JSR-256
         * bufferSize sets how many values per channel each delivery carries; isDataLost is always
         * false here.
         */
        public void setDataListener(DataListener listener, int bufferSize) {
            boolean first = this.listener == null;
            this.listener = listener;
            if (first && listener != null) {
                Thread thread = new Thread(this, "accelerometer");
                thread.setDaemon(true);
                thread.start();
            }
        }

        public void close() {
            open = false;
        }

        public void run() {
            while (open) {
                int[] values = reading();
                Data[] data = new Data[AXES.length];
                for (int i = 0; i < data.length; i++) {
                    data[i] = sample(channel(AXES[i]), values[i]);
                }
                DataListener target = listener;
                if (target != null) {
                    target.dataReceived(this, data, false);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private static Data sample(final ChannelInfo channel, final int value) {
            return new Data() {
                public ChannelInfo getChannelInfo() {
                    return channel;
                }

                public int[] getIntValues() {
                    return new int[] {value};
                }
            };
        }
    }
}
