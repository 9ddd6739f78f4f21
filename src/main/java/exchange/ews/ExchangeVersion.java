package exchange.ews;

/**
 * Server versions in ascending order; callers compare ordinals.
 */
public enum ExchangeVersion {
    EXCHANGE_2007,
    EXCHANGE_2007_SP1,
    EXCHANGE_2010,
    EXCHANGE_2010_SP1,
    EXCHANGE_2010_SP2,
    EXCHANGE_2013,
    EXCHANGE_2013_SP1,
    EXCHANGE_2016
}
