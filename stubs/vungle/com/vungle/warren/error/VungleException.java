// Stand-in for the Vungle SDK (not the real SDK): only what this project calls, no network.
package com.vungle.warren.error;

/**
 * Only six codes are defined here, while the SDK's exception defines more, such as AD_EXPIRED, and
 * these message texts belong to this stub alone.
 */
public class VungleException extends Exception {
    public static final int NO_SERVE = 1;
    public static final int CONFIGURATION_ERROR = 3;
    public static final int OPERATION_ONGOING = 8;
    public static final int VUNGLE_NOT_INTIALIZED = 9;
    public static final int AD_UNABLE_TO_PLAY = 10;
    public static final int PLACEMENT_NOT_FOUND = 13;

    private final int code;

    public VungleException(int code) {
        super(messageFor(code));
        this.code = code;
    }

    public int getExceptionCode() {
        return code;
    }

    @Override
    public String getLocalizedMessage() {
        return messageFor(code);
    }

    private static String messageFor(int code) {
        switch (code) {
            case NO_SERVE:
                return "No ad is available for this placement (no serve)";
            case CONFIGURATION_ERROR:
                return "Configuration error: the app id or context is missing";
            case OPERATION_ONGOING:
                return "An operation on this placement is already in progress";
            case VUNGLE_NOT_INTIALIZED:
                return "Vungle is not initialized";
            case AD_UNABLE_TO_PLAY:
                return "No ad is loaded for this placement, unable to play";
            case PLACEMENT_NOT_FOUND:
                return "Placement not found";
            default:
                return "Unknown error, code " + code;
        }
    }
}
