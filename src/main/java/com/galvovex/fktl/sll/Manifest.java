/*
 * Exposes the app's declared permission name as a string constant for use in code.
 */
package com.galvovex.fktl.sll;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
