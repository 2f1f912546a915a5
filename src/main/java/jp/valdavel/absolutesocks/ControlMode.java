/*
 * Lists the four control modes, each paired with the string id that getStringId returns.
 */
package jp.valdavel.absolutesocks;

/**
 * Control modes for the game.
 */
public enum ControlMode {
    TOUCH("motion_touch"), AUTOMATIC("motion_automatic"), AUDIO("motion_sound"), TILT("motion_sensor");

    private final String mStringId;

    ControlMode(String stringId) {
        mStringId = stringId;
    }

    public String getStringId() { return mStringId; }
}
