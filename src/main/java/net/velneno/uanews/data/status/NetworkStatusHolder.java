/*
 * Keeps one process-wide network status code in a static field behind a singleton. updateStatus
 * stores the code and returns whether listeners should react, and isNetworkAvailable reads the
 * last stored code.
 */
package net.velneno.uanews.data.status;

import org.jetbrains.annotations.Contract;

public class NetworkStatusHolder {

    public static final int NO_ERROR = 0;
    public static final int ERROR = 1;

    private static final NetworkStatusHolder instance = new NetworkStatusHolder();

    private static int status = NO_ERROR;

    //------------------------------------------------------------------------

    private NetworkStatusHolder() {
    }

    @Contract(pure = true)
    public static NetworkStatusHolder getInstance() {
        return instance;
    }

    //------------------------------------------------------------------------

    public boolean updateStatus(int newStatus) {
        boolean isChanged;

        // Unlike the database holder, every ERROR counts as a change. For example, 0 to 1 gives
        // true, and 1 to 1 also gives true, while 0 to 0 gives false.
        isChanged = NetworkStatusHolder.status != newStatus || newStatus == ERROR;

        NetworkStatusHolder.status = newStatus;

        return isChanged;
    }

    public boolean isNetworkAvailable() {
        return status == NO_ERROR;
    }

}
