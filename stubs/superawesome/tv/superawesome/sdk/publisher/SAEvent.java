// Stand-in for the SuperAwesome SDK (not the real SDK): only what this project calls, no network.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded,
    adEmpty,
    adFailedToLoad,
    adAlreadyLoaded,
    adShown,
    adFailedToShow,
    adClicked,
    adEnded,
    adClosed
}
