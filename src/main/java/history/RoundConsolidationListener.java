package history;

/** Set on ModificationTracker to let a finished round's voice records be merged into one history record. */
public interface RoundConsolidationListener {
}
