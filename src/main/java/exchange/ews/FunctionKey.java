package exchange.ews;

/**
 * Function key shortcuts.
 */
public enum FunctionKey
{
    /**
     * Constants run from CTRL_F2 to CTRL_F12; there is no CTRL_F1.
     */
    CTRL_F2,
    CTRL_F3,
    CTRL_F4,
    CTRL_F5,
    CTRL_F6,
    CTRL_F7,
    CTRL_F8,
    CTRL_F9,
    CTRL_F10,
    CTRL_F11,
    CTRL_F12,
    /**
     * No key.
     */
    NONE
}
