/*
 * Empty base type shared by history list items such as DateHeaderItem.
 */
package app.records;

public abstract class HistoryItem {}
