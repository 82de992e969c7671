/*
 * Holds the package's custom JPush message permission name as a constant.
 */
package com.zalvofen.green;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zalvofen.green.permission.JPUSH_MESSAGE";
    }
}
