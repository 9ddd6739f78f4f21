/*
 * Holds two static lookup tables for the menu content provider, both built once in a static
 * initializer when the class is first used. The URI matcher turns incoming content URIs into small
 * integer codes that MenuService switches on: code 1 for the providers table and code 3 for the
 * resources list. The resources cursor is a fixed in-memory table of menu actions.
 * MenuService.query hands it back as is for code 3, with no database access. Neither field is
 * reassigned after the static initializer runs.
 */
package com.garrobex.menu.service;

import android.content.UriMatcher;
import android.database.MatrixCursor;

import menudata.MenuIconResources;
import app.menu.MenuResourceIds;

/**
 * Package-private and final, so only classes in com.garrobex.menu.service, such as MenuService,
 * reach these fields, and nothing can subclass it.
 */
final class MenuContract {

    /**
     * Maps a content URI to a code: match returns 1, 2 or 3 for the registered paths under this
     * authority and -1 (NO_MATCH) for anything else. MenuService.insert, delete and query turn -1
     * into an IllegalArgumentException.
     */
    static final UriMatcher uriMatcher;
    /**
     * Every MenuService.query call for the resources code gets this same cursor object rather than
     * a new one, so its rows are built only once.
     */
    static final MatrixCursor resourcesCursor;

    static {
        // NO_MATCH as the root code means a URI that fits none of the paths below yields -1, for
        // example the bare authority with no path.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.garrobex.menu.service", "providers", 1);
        // The # wildcard matches one segment of digits only, so providers/7 gives code 2 while
        // providers/abc gives -1.
        uriMatcher.addURI("com.garrobex.menu.service", "providers/#", 2);
        // Code 3 selects the static resources cursor below; any projection, selection or sort
        // order sent with such a query is logged and not applied to it.
        uriMatcher.addURI("com.garrobex.menu.service", "resources", 3);
        // one row per menu action: action, icon, label, shortcut and secondary label
        resourcesCursor = new MatrixCursor( new String[]{
                "action",
                "icon",
                "label",
                "shortcut",
                "secondary_label"
        });
        // Each row must hold exactly five values, in the order of the column names above, because
        // MatrixCursor.addRow rejects an array of any other length with an
        // IllegalArgumentException. The action column is always an int literal.
        resourcesCursor.addRow(new Object[] { 0, MenuIconResources.defaultIcon, MenuResourceIds.action0Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action0SecondaryLabel });
        // Action 1 is the only row that uses firstIcon; every row, this one included, carries the
        // same shortcutLabel in the shortcut column.
        resourcesCursor.addRow(new Object[] { 1, MenuIconResources.firstIcon, MenuResourceIds.action1Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action1SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 2, MenuIconResources.defaultIcon, MenuResourceIds.action2Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action2SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 3, MenuIconResources.defaultIcon, MenuResourceIds.action3Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action3SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 4, MenuIconResources.defaultIcon, MenuResourceIds.action4Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action4SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 5, MenuIconResources.defaultIcon, MenuResourceIds.action5Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action5SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 6, MenuIconResources.defaultIcon, MenuResourceIds.action6Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action6SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 7, MenuIconResources.defaultIcon, MenuResourceIds.action7Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action7SecondaryLabel });
        // Action 8 uses altIcon, as do actions 28 and 29; every other row from 0 to 14 apart from
        // action 1 keeps defaultIcon.
        resourcesCursor.addRow(new Object[] { 8, MenuIconResources.altIcon, MenuResourceIds.action8Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action8SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 9, MenuIconResources.defaultIcon, MenuResourceIds.action9Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action9SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 10, MenuIconResources.defaultIcon, MenuResourceIds.action10Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action10SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 11, MenuIconResources.defaultIcon, MenuResourceIds.action11Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action11SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 12, MenuIconResources.defaultIcon, MenuResourceIds.action12Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action12SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 13, MenuIconResources.defaultIcon, MenuResourceIds.action13Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action13SecondaryLabel });
        // Up to here the row position equals the action number (row 14 is action 14); after this
        // point the two part ways, so readers must match the action column rather than index by
        // position.
        resourcesCursor.addRow(new Object[] { 14, MenuIconResources.defaultIcon, MenuResourceIds.action14Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action14SecondaryLabel });
        // Action 61 sits at row position 15, ahead of action 15. MatrixCursor keeps insertion
        // order, so a cursor walk sees 0 to 14, then 61, 15, 58, and 16 onward.
        resourcesCursor.addRow(new Object[] { 61, MenuIconResources.defaultIcon, MenuResourceIds.action61Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action61SecondaryLabel });
        // Action 15 therefore lands at position 16: a lookup that moved to position 15 expecting
        // action 15 would read action 61's label instead.
        resourcesCursor.addRow(new Object[] { 15, MenuIconResources.defaultIcon, MenuResourceIds.action15Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action15SecondaryLabel });
        // Action 58 is also placed early, at position 17, between 15 and 16; from the next row on,
        // actions 16 through 41 follow in order at positions 18 to 43.
        resourcesCursor.addRow(new Object[] { 58, MenuIconResources.defaultIcon, MenuResourceIds.action58Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action58SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 16, MenuIconResources.defaultIcon, MenuResourceIds.action16Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action16SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 17, MenuIconResources.defaultIcon, MenuResourceIds.action17Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action17SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 18, MenuIconResources.defaultIcon, MenuResourceIds.action18Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action18SecondaryLabel });
        // Action 19 is the only row using secondIcon.
        resourcesCursor.addRow(new Object[] { 19, MenuIconResources.secondIcon, MenuResourceIds.action19Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action19SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 20, MenuIconResources.defaultIcon, MenuResourceIds.action20Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action20SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 21, MenuIconResources.defaultIcon, MenuResourceIds.action21Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action21SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 22, MenuIconResources.defaultIcon, MenuResourceIds.action22Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action22SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 23, MenuIconResources.defaultIcon, MenuResourceIds.action23Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action23SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 24, MenuIconResources.defaultIcon, MenuResourceIds.action24Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action24SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 25, MenuIconResources.defaultIcon, MenuResourceIds.action25Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action25SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 26, MenuIconResources.defaultIcon, MenuResourceIds.action26Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action26SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 27, MenuIconResources.defaultIcon, MenuResourceIds.action27Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action27SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 28, MenuIconResources.altIcon, MenuResourceIds.action28Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action28SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 29, MenuIconResources.altIcon, MenuResourceIds.action29Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action29SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 30, MenuIconResources.defaultIcon, MenuResourceIds.action30Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action30SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 31, MenuIconResources.defaultIcon, MenuResourceIds.action31Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action31SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 32, MenuIconResources.defaultIcon, MenuResourceIds.action32Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action32SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 33, MenuIconResources.defaultIcon, MenuResourceIds.action33Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action33SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 34, MenuIconResources.defaultIcon, MenuResourceIds.action34Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action34SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 35, MenuIconResources.defaultIcon, MenuResourceIds.action35Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action35SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 36, MenuIconResources.defaultIcon, MenuResourceIds.action36Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action36SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 37, MenuIconResources.defaultIcon, MenuResourceIds.action37Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action37SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 38, MenuIconResources.defaultIcon, MenuResourceIds.action38Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action38SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 39, MenuIconResources.defaultIcon, MenuResourceIds.action39Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action39SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 40, MenuIconResources.defaultIcon, MenuResourceIds.action40Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action40SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 41, MenuIconResources.defaultIcon, MenuResourceIds.action41Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action41SecondaryLabel });
        // After 41 the order jumps to 48 and 49 before 42 to 44. Actions 45, 46 and 47 have no
        // row, so a search of this cursor for them finds nothing. Action 48 is the only row using
        // thirdIcon.
        resourcesCursor.addRow(new Object[] { 48, MenuIconResources.thirdIcon, MenuResourceIds.action48Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action48SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 49, MenuIconResources.defaultIcon, MenuResourceIds.action49Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action49SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 42, MenuIconResources.defaultIcon, MenuResourceIds.action42Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action42SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 43, MenuIconResources.defaultIcon, MenuResourceIds.action43Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action43SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 44, MenuIconResources.defaultIcon, MenuResourceIds.action44Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action44SecondaryLabel });
        // Position 49 holds action 50. From here the rows run 50, 57, 64, 53 to 56, 62, 65, 63 and
        // 74, so neither position nor ascending order can be assumed.
        resourcesCursor.addRow(new Object[] { 50, MenuIconResources.defaultIcon, MenuResourceIds.action50Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action50SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 57, MenuIconResources.defaultIcon, MenuResourceIds.action57Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action57SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 64, MenuIconResources.defaultIcon, MenuResourceIds.action64Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action64SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 53, MenuIconResources.defaultIcon, MenuResourceIds.action53Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action53SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 54, MenuIconResources.defaultIcon, MenuResourceIds.action54Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action54SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 55, MenuIconResources.defaultIcon, MenuResourceIds.action55Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action55SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 56, MenuIconResources.defaultIcon, MenuResourceIds.action56Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action56SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 62, MenuIconResources.defaultIcon, MenuResourceIds.action62Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action62SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 65, MenuIconResources.defaultIcon, MenuResourceIds.action65Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action65SecondaryLabel });
        resourcesCursor.addRow(new Object[] { 63, MenuIconResources.defaultIcon, MenuResourceIds.action63Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action63SecondaryLabel });
        // Action 74 closes the table as its 60th row, at position 59. Actions 66 to 73, like 51,
        // 52, 59 and 60, have no rows, so the highest action number is well above the row count.
        resourcesCursor.addRow(new Object[] { 74, MenuIconResources.defaultIcon, MenuResourceIds.action74Label, MenuResourceIds.shortcutLabel, MenuResourceIds.action74SecondaryLabel });
    }

}
