package org.talend.observability.client.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import shaded.obs.com.google.common.base.Preconditions;
import shaded.obs.com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Command to configure a {@link ScheduledThreadPoolExecutor} to properly shutdown when the JVM shuts down.
 */
public class ObservabilityClientExecutorHelper {

    private ObservabilityClientExecutorHelper() {
    }

    /**
     * Utility method used to configure an executor to be able to gracefully shutdown when the JVM shuts down
     *
     * @param executor                     The executor that needs to be configured
     * @param terminationTimeout           The timeout to apply when the 'shutdown' method is invoked on the executor
     * @param timeUnit                     The time unit measuring the termination timeout
     * @param onExecutorTerminatedListener The listener invoked once the executor is actually terminated
     */
    public static void configureExecutorToShutdownWithJVMAndListen(
            ScheduledThreadPoolExecutor executor,
            long terminationTimeout,
            TimeUnit timeUnit,
            Runnable onExecutorTerminatedListener) {
        // Daemon threads keep the pool from holding the JVM open, and the hook then stops it in
        // order. Only threads created after the factory is swapped are daemons, so call this
        // before scheduling tasks.
        useDaemonThreadFactory(executor);
        addDelayedShutdownHook(executor, terminationTimeout, timeUnit, onExecutorTerminatedListener);
    }

    private static void useDaemonThreadFactory(ThreadPoolExecutor executor) {
        executor.setThreadFactory(new ThreadFactoryBuilder()
                .setDaemon(true)
                .setThreadFactory(executor.getThreadFactory()).build());
    }

    private static void addShutdownHook(Thread hook) {
        Runtime.getRuntime().addShutdownHook(hook);
    }

    private static Thread newThread(String name, Runnable runnable) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(runnable);
        Thread result = Executors.defaultThreadFactory().newThread(runnable);
        try {
            result.setName(name);
        } catch (SecurityException e) {
            // OK if we can't set the name in this environment
        }
        return result;
    }

    private static void addDelayedShutdownHook(
            final ScheduledThreadPoolExecutor service,
            final long terminationTimeout,
            final TimeUnit timeUnit,
            final Runnable onExecutorTerminated) {
        Preconditions.checkNotNull(service);
        Preconditions.checkNotNull(timeUnit);
        // The hook gets its own thread from the default factory, named after the executor's
        // toString so it can be told apart in thread dumps.
        addShutdownHook(newThread("DelayedShutdownHook-for-" + service, () -> {
            try {
                service.shutdown();
                // The awaitTermination result is ignored. After the timeout, or on interrupt, the
                // listener still runs even if tasks are unfinished. onExecutorTerminated is not
                // checked up front, so a null fails only when the hook runs.
                service.awaitTermination(terminationTimeout, timeUnit);
            } catch (InterruptedException ignored) {
                // ignoring the exception
            } finally {
                // Invoke the provided listener
                onExecutorTerminated.run();
            }
        }));
    }

}
