// Stand-in for the InMobi SDK (not the real SDK): only what this project calls, no network.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_ERROR("No error"),
        NETWORK_UNREACHABLE("Network unreachable"),
        NO_FILL("Ad request successful but no ad was served"),
        REQUEST_INVALID("Invalid ad request"),
        REQUEST_PENDING("An ad request is already in progress"),
        REQUEST_TIMED_OUT("Ad request timed out"),
        INTERNAL_ERROR("Internal error"),
        SERVER_ERROR("Server error"),
        AD_ACTIVE("An ad is currently active"),
        EARLY_REFRESH_REQUEST("Ad cannot be refreshed so frequently"),
        REPETITIVE_LOAD("Ad is already loaded"),
        GDPR_COMPLIANCE_ENFORCED("Request blocked by GDPR compliance");

        final String message;

        StatusCode(String message) {
            this.message = message;
        }
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return statusCode == null ? null : statusCode.message;
    }
}
