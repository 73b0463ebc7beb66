/*
 * Holds one permission name string as a constant in a nested class.
 */
package net.velneno.uanews;

public final class Manifest {
    public static final class permission {
        public static final String SERVICE_CONNECT = "net.velneno.uanews.data.SERVICE_CONNECT";
    }
}
