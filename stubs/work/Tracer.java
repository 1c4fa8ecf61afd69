// Stand-in for WorkManager (androidx.work), which is not served here: the trace hook.
package work;

/** Tracing hook handed to launchOperation; this stand-in does no tracing, so it is empty. */
public final class Tracer {
}
