package exchange.ews;

/**
 * EWS month names. The twelve months come first, January to December, so the ordinal plus one is
 * the month number.
 */
public enum MonthOfYear {
    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER, NONE
}
