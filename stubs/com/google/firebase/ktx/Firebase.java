// Stand-in for firebase-common-ktx's Firebase object, the receiver of the ktx accessors.
package com.google.firebase.ktx;

public final class Firebase {
    public static final Firebase INSTANCE = new Firebase();

    private Firebase() { }
}
