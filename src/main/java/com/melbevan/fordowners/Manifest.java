/*
 * Holds one permission name constant, C2D_MESSAGE, scoped to this package.
 */
package com.melbevan.fordowners;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melbevan.fordowners.permission.C2D_MESSAGE";
    }
}
