/*
 * Empty package-private abstract class with no members or behavior.
 */
package com.garrobex.priority.provider.data;

abstract class BaseScoring {


}
