/*
 * Kinds of stored statistic values; FeatureSet reads only LONG and FLOAT.
 */
package com.garrobex.priority.provider.data;

enum ValueType {
    STRING, LONG, FLOAT, BOOLEAN
}
