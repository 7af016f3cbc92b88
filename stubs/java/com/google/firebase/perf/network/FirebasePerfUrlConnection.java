/*
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection (com.google.firebase:firebase-perf),
 * which no registry reachable here serves. Written from this app's one call
 * (FromYosExamsActivity): it measures nothing and hands the connection back as it came.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
