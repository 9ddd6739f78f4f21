package com.garrobex.security.trustmgr;

/**
 * Utility class to build properties.
 */
public class Properties {

    /**
     * Basic Property implementation.
     *
     * @param <V> property value type.
     */
    private static class BaseProperty<V> implements Property<V> {
        private final String mName;
        private final Class<V> mValueType;

        protected BaseProperty(String name, Class<V> valueType) {
            // Only create constructs this class and it checks first, so callers see create's
            // IllegalArgumentException.
            if (name == null || valueType == null) {
                throw new NullPointerException("name and/or result type are null");
            }

            mName = name;
            mValueType = valueType;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public Class<V> getValueType() {
            return mValueType;
        }

    }

    /**
     * Descriptor for modelling Property definitions bound to a return type
     * to handle field and data fetching.
     *
     * @param name  unique name identifier of the property value.
     * @param valueType  type(Class) of the property value.
     * @param <V> type of the property value
     * @return  corresponding property descriptor.
     */
    public static <V> Property<V> create(String name, Class<V> valueType) {
        if (name == null || valueType == null) {
            throw new IllegalArgumentException("name and/or result type are null");
        }
        // Each call returns a new instance. BaseProperty keeps Object's equals, so two properties
        // with the same name are different map keys.
        return new BaseProperty<>(name, valueType);
    }
}
