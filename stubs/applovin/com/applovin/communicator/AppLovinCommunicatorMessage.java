// Stand-in for the AppLovin SDK (not the real SDK): only what this project calls, no network.
package com.applovin.communicator;

public class AppLovinCommunicatorMessage {
    @Override
    public String toString() {
        return "AppLovinCommunicatorMessage";
    }
}
