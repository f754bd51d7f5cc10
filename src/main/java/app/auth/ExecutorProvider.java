package app.auth;

import java.util.concurrent.Executor;

/**
 * Wrapper class for getMainExecutor
 */
public abstract class ExecutorProvider {

    /**
     * Get the main Executor for dispatching asynchronous tasks.
     *
     * @param activity BaseAuthActivity to get the executor from.
     *
     * @return The main executor.
     */
    public static Executor fetchMainExecutor(BaseAuthActivity activity) {
        // The returned executor runs tasks on the activity's main thread.
        return activity.getMainExecutor();
    }

}
