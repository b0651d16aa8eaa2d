package com.welretec.shirecares;

/**
 * Permission used for C2D messages.
 *
 */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission name; it must match the permission declared in the app manifest.
         */
        public static final String C2D_MESSAGE = "com.welretec.shirecares.permission.C2D_MESSAGE";
    }
}
