package tracking;

import history.RoundConsolidationListener;

/** The keyboard's round consolidation: ModificationTracker merges the round's records through HistoryManager.mergeRound. */
public final class DefaultRoundConsolidationListener implements RoundConsolidationListener {
}
