package com.garrobex.priority.provider.data;

/**
 * The values a sender's scoring row holds: column key, value type and the value a new sender
 * starts with (the column defaults of EmailSenderScoring). The scoring keys come in the order of
 * ScoringFeature, which EmailSenderScoringValue.buildFactors relies on.
 */
enum FeatureTypes {
    ACCOUNT_ID("account_id", ValueType.LONG, 0L),
    ADDRESS("address", ValueType.STRING, ""),
    LAST_MSG_TIMESTAMP("last_msg_timestamp", ValueType.LONG, 0L),
    NUM_COUNT("num_count", ValueType.LONG, 1L),
    PERCENT_DISCARD("percent_discard", ValueType.FLOAT, 0f),
    PERCENT_FLAGGED("percent_flagged", ValueType.FLOAT, 0f),
    PERCENT_HIGH_IMPORTANCE("percent_high_importance", ValueType.FLOAT, 0f),
    PERCENT_LOW_IMPORTANCE("percent_low_importance", ValueType.FLOAT, 0f),
    PERCENT_READ("percent_read", ValueType.FLOAT, 0f),
    PERCENT_RECEIVED("percent_received", ValueType.FLOAT, 0f),
    PERCENT_REPLIED("percent_replied", ValueType.FLOAT, 0f),
    AVG_READTIME("avg_readtime", ValueType.LONG, 2147483647L),
    MSG_COUNT_ZSCORE("msg_count_zscore", ValueType.FLOAT, 0f),
    MSG_DISCARD_ZSCORE("msg_discard_zscore", ValueType.FLOAT, 0f),
    MSG_FLAGGED_COUNT_ZSCORE("msg_flagged_count_zscore", ValueType.FLOAT, 0f),
    MSG_HIGH_IMPORTANCE_ZSCORE("msg_high_importance_zscore", ValueType.FLOAT, 0f),
    MSG_LOW_IMPORTANCE_ZSCORE("msg_low_importance_zscore", ValueType.FLOAT, 0f),
    MSG_READ_ZSCORE("msg_read_zscore", ValueType.FLOAT, 0f),
    MSG_READTIME_ZSCORE("msg_readtime_zscore", ValueType.FLOAT, 0f),
    MSG_REPLIED_ZSCORE("msg_replied_zscore", ValueType.FLOAT, 0f),
    MSG_RECEIVED_ZSCORE("msg_received_zscore", ValueType.FLOAT, 0f),
    IS_AUTO_PRIORITY("is_auto_priority", ValueType.BOOLEAN, false);

    private final String key;
    private final ValueType valueType;
    private final Object defaultValue;

    FeatureTypes(String key, ValueType valueType, Object defaultValue) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    String getKey() {
        return key;
    }

    ValueType getValueType() {
        return valueType;
    }

    Object getDefault() {
        return defaultValue;
    }

    /** The type of the key, or null for a key that is no feature. */
    static ValueType typeOf(String key) {
        for (FeatureTypes type : values()) {
            if (type.key.equals(key)) {
                return type.valueType;
            }
        }
        return null;
    }
}
