/*
 * Declares one permission name string as a constant in a nested class.
 */
package com.brinerex.hedaplatform;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.brinerex.hedaplatform.permission.JPUSH_MESSAGE" ;
    }
}
