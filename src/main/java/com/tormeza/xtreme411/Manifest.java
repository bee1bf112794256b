/*
 * Holds this app's two custom permission names as string constants under Manifest.permission.
 */
package com.tormeza.xtreme411;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.tormeza.xtreme411.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.tormeza.xtreme411.permission.MAPS_RECEIVE";
    }
}
