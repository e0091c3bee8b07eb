// Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 does not ship: the members the game calls.
// MicroEmulator plays no video, so no player ever hands one out.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();
}
