package exchange;

/**
 * Which week of the month a relative pattern falls in.
 */
public enum DayOrdinal {
    FIRST, SECOND, THIRD, FOURTH, LAST, NONE
}
