/*
 * Keeps one process-wide database status code, NO_ERROR or ERROR, in a static field behind a
 * singleton. updateStatus always stores the new code and reports whether it differs from the
 * previous one.
 */
package net.velneno.uanews.data.status;

import org.jetbrains.annotations.Contract;

public class DatabaseStatusHolder {

    public static final int NO_ERROR = 0;
    public static final int ERROR = 1;

    private static final DatabaseStatusHolder instance = new DatabaseStatusHolder();

    private static int status = NO_ERROR;

    //------------------------------------------------------------------------

    private DatabaseStatusHolder() {
    }

    @Contract(pure = true)
    public static DatabaseStatusHolder getInstance() {
        return instance;
    }

    //------------------------------------------------------------------------

    public boolean updateStatus(int newStatus){
        boolean isChanged;

        // For example, status 0 updated to 1 returns true, and a second update to 1 returns false.
        isChanged = DatabaseStatusHolder.status != newStatus;

        DatabaseStatusHolder.status = newStatus;

        return isChanged;
    }

}
