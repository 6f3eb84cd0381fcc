// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
