// Stand-in for FirebaseRemoteConfigInfo of Firebase Remote Config (com.google.firebase:firebase-config),
// which no registry here serves: the settings in force.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
