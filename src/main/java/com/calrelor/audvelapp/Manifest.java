/*
 * Exposes the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.calrelor.audvelapp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.calrelor.audvelapp.permission.C2D_MESSAGE";
    }
}
