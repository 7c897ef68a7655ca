package standin;

/** The host's part for ticks: the scheduler whose ticks the host advances, and an executor for async tasks. */
public final class Scheduler {

    private final Host host;

    Scheduler(Host host) {
        this.host = host;
    }
}
