package com.garrobex.datagraph.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import app.calllog.SectionUtils;

import com.garrobex.priority.provider.PriorityContract;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * A Helper class for building queries on the Data Graph's Collection of Providers
 */
final class EntityQueryBuilder {

    private final static String[] DEFAULT_COLUMNS = new String[]{
            "state", "priority_state",
            "mime_type"};

    private static boolean isLinkQuery(String selection) {
        return selection != null &&
                (selection.indexOf("linked_entity_mimes") != -1 ||
                        selection.indexOf("linked_entity_conditions") != -1) &&
                selection.indexOf("link_types") != -1;
    }

    /**
     * Determines if any of the specified columnNames have a count
     * @param columnNames the columns names being requested
     * @return true if any column have a count indicator
     */
    static boolean hasCountColumn(String[] columnNames) {
        for (String columnName : columnNames) {
            if (columnName.toLowerCase().startsWith("count(")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats columns for the specified table
     * @param prefix the table prefix
     * @param columns the column names
     * @param priorityCases the priority columns
     * @return formatted column names
     */
    static String[] prefixColumns(String prefix, String[] columns, HashMap<String, String> priorityCases) {
        String[] prefixedColumns = new String[columns.length];
        for (int i = 0; i  < columns.length; i++) {
            boolean prefixing = false;
            boolean isSum = false;
            for (String holderColumn : DatagraphContract.EntityColumns.senderColumns) {
                //find if the column is a message holder column or a state phrase
                if (holderColumn.equals(columns[i]) || columns[i].startsWith("state&")) {
                    prefixing = true;
                    break;
                }
                //aggregate functions get the prefix inside the function
                if (columns[i].startsWith("SUM(secondary_count")) {
                    columns[i] = "SUM(" + prefix + "secondary_count)";
                    prefixing = true;
                    isSum = true;
                    break;
                }
            }
            //If this column is priority state, we want to grab the calculated column for it.
            if (prefixing) {
                if (columns[i].equals("priority_state") && !isSum && priorityCases != null && priorityCases.containsKey(columns[i])) {
                    prefixedColumns[i] = priorityCases.get(columns[i]) + " AS priority_state";
                } else if (columns[i].startsWith("state&")) {
                    //Use the custom alias as the aggregated column name
                    prefixedColumns[i] = prefix + columns[i] + " AS `" + columns[i] + "`";
                } else if (columns[i].startsWith("SUM(" + prefix + "secondary_count")) {
                    prefixedColumns[i] = columns[i] + " AS `SUM(secondary_count)`";
                } else {
                    prefixedColumns[i] = prefix + columns[i] + " AS " + columns[i];
                }
            } else {
                prefixedColumns[i] = columns[i];
            }
        }
        return prefixedColumns;
    }

    /**
     * Qualifies the column names in the specified where clause with the specified prefix
     * @param whereClause the where clause to manipulate
     * @param columNames the columns to qualify
     * @param prefix the table prefix to apply for the qualified columns
     */
    static void qualifyColumns(StringBuilder whereClause, String[] columNames, String prefix) {
        StringBuilder token = new StringBuilder();
        char[] chars = whereClause.toString().toCharArray();
        whereClause.delete(0, whereClause.length());
        for (char c : chars) {
            if (c == '.' || c == '_' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')) {
                token.append(c);
            } else {
                appendToken(token, whereClause, columNames, prefix);
                whereClause.append(c);
            }
        }
        appendToken(token, whereClause, columNames, prefix);
    }

    /**
     * Replaces instances of priority_state in the supplied whereClause with the prioritySelect string
     * @param whereClause the where clause to manipulate
     * @param priorityCases the case to replace
     */
    static void replacePriorityState(StringBuilder whereClause, HashMap<String, String> priorityCases) {
        String prioritySelect = priorityCases.get("priority_state");
        int index = whereClause.indexOf("priority_state");
        if (prioritySelect != null && index != -1) {
            do {
                whereClause.replace(index, index + "priority_state".length(), prioritySelect);
                index = whereClause.indexOf("priority_state", index + prioritySelect.length());
            } while (index != -1);
        }
    }

    /**
     * Extracts the specified clause, and prepends it to the linkedClauses list
     * @param linkedClauses The list which will contain the linked clauses
     * @param whereTokens all the whereTokens
     * @param replacementValues List of replacement values
     * @param index the index for offsetting
     * @param whereClause The current whereClause
     * @param linkClause A string which should be used to identify the associated link clause
     */
    private static void extractLinkedClause(List<Pair> linkedClauses, String[] whereTokens, List<String> replacementValues, int index, StringBuilder whereClause, String linkClause) {
        if (whereTokens[index].contains(linkClause)) {
            List<String> values = new ArrayList<>();
            EntityQueryBuilder.splitBracketValues(values, replacementValues.get(index));
            replacementValues.remove(index);

            EntityQueryBuilder.removeClause(whereClause, whereTokens[index]);
            linkedClauses.add(0, new Pair(linkClause, values));
        }
    }

    /**
     * Appends the specified token to the clause, prefixing it if it is one of the column names
     * @param token the token being parsed
     * @param clause the clause being built
     * @param columnNames the column names
     * @param prefix the prefix to apply for columns
     */
    static void appendToken(StringBuilder token, StringBuilder clause, String[] columnNames, String prefix) {
        if (token.length() != 0) {
            String val = token.toString();

            boolean useAlias = false;
            for (String columnName: columnNames) {
                if (val.equals(columnName)) {
                    useAlias = true;
                    break;
                }
            }
            //priority_state is not prefixed, since we want the replaced priority_state
            if (val.equals("priority_state")) {
                useAlias = false;
            }
            if (useAlias) {
                clause.append(prefix);
            }


            clause.append(val);
            token.delete(0, token.length());
        }
    }


    /**
     * Replaces policyClause in clause with replacement
     * @param clause the clause which will contain the replacement
     * @param policyClause the clause to be replaced
     * @param replacement the string which will replace the policyClause
     */
    static void replaceOrRemove(StringBuilder clause, String policyClause, String replacement) {
        if (clause != null && policyClause != null && !policyClause.isEmpty()) {
            int index = clause.indexOf(policyClause);
            if (index != -1) {
                if (replacement != null) {
                    clause.replace(index, index + policyClause.length(), replacement);
                } else {
                    clause.delete(index, index + policyClause.length());
                }
            }
        }
    }

    /**
     * Moves the 'having' arguments from the where clause into a separate list
     * @param whereClause the where clause to raid
     * @param customArgs the customArgs which should contain the having arguments
     * @param havingArgs the list which will contain the extracted having arguments
     */
    static void moveHavingArgs(StringBuilder whereClause, List<String> customArgs, List<String> havingArgs) {
        if (whereClause == null) {
            return;
        }

        int index = Math.max(whereClause.indexOf("HAVING"), whereClause.indexOf("having"));
        if (index == -1) {
            return;
        }
        int numberOfHavingArgs = 0;
        index = whereClause.indexOf("?", index);
        while (index != -1) {
            ++numberOfHavingArgs;
            index = whereClause.indexOf("?", ++index);
        }

        if (numberOfHavingArgs == 0) {
            return;
        }

        String[] myArgs = new String[numberOfHavingArgs];
        for (int i = 1; i <= numberOfHavingArgs; ++i) {
            myArgs[numberOfHavingArgs - i] = customArgs.get(customArgs.size() - 1);
            customArgs.remove(customArgs.size() - 1);
        }

        havingArgs.addAll(Arrays.asList(myArgs));
    }

    /**
     * Moves the 'group by' clause text from the existing StringBuilder into another one and qualifies its columns
     *
     * @param groupByBuilder the StringBuilder to put the group by clause text into
     * @param existingClause the StringBuilder which contains the existing group by clause data
     */
    static void moveGroupBy(StringBuilder groupByBuilder, StringBuilder existingClause) {
        if (existingClause == null) {
            return;
        }
        int index = existingClause.indexOf("group by ");
        if (index != -1) {
            groupByBuilder.append(existingClause.substring(9 + index));
            EntityQueryBuilder.qualifyColumns(groupByBuilder, DatagraphContract.EntityColumns.allColumns, "e1.");
            existingClause.delete(index, existingClause.length());
        }
    }

    /**
     * Removes any leading/trailing whitespace removing an "and " if the query starts with it
     * @param whereClause the whereClause to trim
     */
    static void trimWhereClause(StringBuilder whereClause) {
        while (whereClause.length() > 0 && Character.isWhitespace(whereClause.charAt(0))) {
            whereClause.deleteCharAt(0);
        }
        while (whereClause.length() > 0 && Character.isWhitespace(whereClause.charAt(whereClause.length() - 1))) {
            whereClause.deleteCharAt(whereClause.length() - 1);
        }
        String whereString = whereClause.toString();
        if (whereString.startsWith("and ")) {
            whereClause.delete(0, 4);
        }
    }

    /**
     * If clause is non-empty, append an AND
     * @param clause the clause to append to
     */
    static void appendAnd(StringBuilder clause) {
        if (clause.length() > 0) {
            clause.append(" AND ");
        }
    }

    static void addToAll(String value, List<List<String>> allArgs) {
        for (List<String> args : allArgs) {
            args.add(value);
        }
    }

    /**
     * For each element in the input dimensions, Adds the value and clause of the entries to their respective collections, if the entry has a valid value
     * @param inputDimension List of input values
     * @param whereClause The clause which should be extended
     * @param allArgs List containing the customArgs for this clause
     * @param entityPrefix the entity identifier and prefix for the column
     * @param tableIndex the table index
     * @param column the column name
     */
    static void appendEqualsClauses(List<String> inputDimension, StringBuilder whereClause, List<List<String>> allArgs, String entityPrefix, int tableIndex, String column) {
        for (int i = 0; i < inputDimension.size(); ++i) {
            String val = inputDimension.get(i);
            if (val != null && !val.isEmpty()) {
                String newClause = entityPrefix + (tableIndex + i) + "." + column + " = ?";

                EntityQueryBuilder.appendAnd(whereClause);
                whereClause.append(newClause);

                EntityQueryBuilder.addToAll(val, allArgs);
            }
        }
    }

    static void putPriorityMapping(int mode, int totalTables, String entityPrefix, int linkIndex, HashMap<String, String> priorityCases, String priorityState) {
        if ("priority_state".equals(priorityState)) {
            if (mode == 2) {
                if (totalTables == 2 || totalTables == 4) {
                    priorityCases.put(priorityState, PriorityContract.EmailConversationContract.buildConversationPriorityCase(entityPrefix + 1 + "." + priorityState, entityPrefix + linkIndex + "." + priorityState, entityPrefix + (linkIndex + totalTables - 1) + "." + priorityState));
                }
            } else if (mode == 1) {
                if (totalTables == 1) {
                    priorityCases.put(priorityState, PriorityContract.PriorityColumns.buildPriorityCase(entityPrefix + 1 + "." + priorityState, entityPrefix + linkIndex + "." + priorityState, null));
                } else if (totalTables == 2) {
                    priorityCases.put(priorityState, PriorityContract.PriorityColumns.buildPriorityCase(entityPrefix + 1 + "." + priorityState, entityPrefix + linkIndex + "." + priorityState, entityPrefix + (linkIndex + 1) + "." + priorityState));
                }
            }
        }
    }

    /**
     * For each element for each input dimension, appends the value, if it has a valid value
     * @param inputDimension List of input values
     * @param extendedWhereClause The clause which should be extended
     * @param entityPrefix the entity identifier and prefix for the column
     * @param tableIndex the table index
     * @param split specifies the regex which we wish to split on
     */
    static void appendSplitClauses(List<String> inputDimension, StringBuilder extendedWhereClause, String entityPrefix, int tableIndex, String[] split) {
        for (int i = 0; i < inputDimension.size(); ++i) {
            String val = inputDimension.get(i);
            if (val != null && !val.isEmpty()) {
                for (String regex : split) {
                    //Qualify each occurrence of the column with the table prefix
                    String newClause = entityPrefix + (tableIndex + i) + "." + regex;
                    String[] splitVal = val.split(regex);

                    if (splitVal.length > 1 && !splitVal[0].contains("_")) {
                        EntityQueryBuilder.appendAnd(extendedWhereClause);
                        for (int j = 0; j < splitVal.length - 1; j++) {
                            extendedWhereClause.append(splitVal[j] + newClause);
                        }
                        extendedWhereClause.append(splitVal[splitVal.length - 1]);
                    }
                }
            }
        }
    }

    /**
     * For each element in the uriDimension, adds, if it has a valid value
     * @param uriDimension List of input values
     * @param parentUris List of uris that apply to every intersect
     * @param isUniqueFrom Flag indicating that each uri should apply to only 1 child
     * @param numberOfSplits The number of childQueries in the intersect
     * @param whereClause The clause which should be extended
     * @param allArgs List containing the customArgs for this clause
     */
    private static void appendUriClauses(List<String> uriDimension, List<String> parentUris, boolean isUniqueFrom, int numberOfSplits, StringBuilder whereClause, List<List<String>> allArgs) {
        for (int i = 0; i < uriDimension.size(); ++i) {
            String entityPrefix = "e" + (2 + i) + ".";
            String uri = uriDimension.get(i);

            //If this is the last childQuery, we need to append all of the remaining parent uris
            if (i == numberOfSplits - 1 && !isUniqueFrom && parentUris.size() != 0) {
                String uriMatchClause = EntityQueryBuilder.uriMatchClause(entityPrefix, parentUris.size());
                EntityQueryBuilder.appendAnd(whereClause);
                whereClause.append(uriMatchClause);
                for (String parentUri : parentUris) {
                    EntityQueryBuilder.addToAll(parentUri, allArgs);
                }
            } else if (uri != null && !uri.isEmpty()) {
                String newClause = entityPrefix + "uri" + " = ?";

                EntityQueryBuilder.appendAnd(whereClause);
                whereClause.append(newClause);

                if (i == numberOfSplits - 1 && isUniqueFrom && !parentUris.isEmpty()) {
                    //We have unique parentUris for each intersect. Put them on the last childArgs
                    for (int j = 0; j < allArgs.size(); j++) {
                        allArgs.get(j).add(parentUris.get(j));
                    }
                }
                else {
                    EntityQueryBuilder.addToAll(uri, allArgs);
                }
            }
        }
    }


    /**
     * Splits up the bracketed values in the specified input, and adds them to the respective splits list
     * @param values Values which should be split
     */
    static void splitBracketValues(List<String> splits, String values) {
        StringBuilder builder = new StringBuilder(values);
        int posL, posR;
        do {
            posL = builder.lastIndexOf("[");
            if (posL == -1) {
                break;
            }
            posR = builder.indexOf("]");
            if (posL < posR) {
                splits.add(0, builder.substring(posL + 1, posR));
                builder.delete(posL, posR + 1);
            } else {
                throw new IllegalArgumentException("Found opening brace without closing brace Value: " + builder.toString());
            }
        } while (true);
        splits.add(0, builder.toString());
    }

    /*
        Updates the WHERE clause to include a "sender_id in (...)" clause.
     */
    private static void insertSenderClause(StringBuilder whereClause, int entitynTableIndex, String matchingSenderIds) {
        StringBuilder inClause = new StringBuilder();
        inClause.append(" and e");
        inClause.append(entitynTableIndex + 1);
        inClause.append('.');
        inClause.append("sender_id");
        inClause.append(" in ");
        inClause.append(matchingSenderIds);
        inClause.append(' ');

        // We have to make sure that if there is a group by directive then
        // that we insert this clause before that
        int groupIndex = whereClause.indexOf("group by ");
        if (groupIndex > 0) {
            whereClause.insert(groupIndex - 1, inClause);
        }
        else {
            whereClause.append(inClause);
        }
    }

    private static StringBuilder buildQuery(String[] projection, HashMap<String, String> priorityCases, List<Pair<Integer, Integer>> joinTables, boolean isUniqueFrom, StringBuilder whereClause, String groupBy, List<String> whereArgs, boolean uniqueCount) {
        boolean hasCountColumn = EntityQueryBuilder.hasCountColumn(projection);
        String selectClause = EntityQueryBuilder.selectClause(projection, priorityCases);
        String baseSelect = hasCountColumn && isUniqueFrom ? EntityQueryBuilder.selectClause(DatagraphContract.EntityColumns.allColumns, priorityCases) : selectClause;
        String joins = EntityQueryBuilder.joinTables(joinTables);
        int numberOfIntersects = isUniqueFrom ? whereArgs.size() : 1;

        StringBuilder query = new StringBuilder();
        for (int i = 0; i < numberOfIntersects; ++i) {
            if (i > 0) {
                query.append(" INTERSECT ");
            }
            query.append(baseSelect);
            query.append(" FROM ");
            query.append(joins);
            if (whereClause != null && whereClause.length() != 0) {
                query.append(" WHERE ");
                query.append(whereClause.toString());
            }
            if (!hasCountColumn || !isUniqueFrom) {
                if (groupBy != null && !groupBy.isEmpty()) {
                    query.append(" ");
                    query.append("group by ");
                    query.append(groupBy);
                }
            }
        }
        if (hasCountColumn && isUniqueFrom) {
            query.insert(0, " FROM (");
            query.insert(0, selectClause);
            query.append(") ");
            query.append("e1");
            if (groupBy != null && !groupBy.isEmpty()) {
                query.append(' ');
                query.append("group by ");
                query.append(groupBy);
            }
        }
        if (uniqueCount && StringUtils.contains(joins, "JOIN")) {
            String input = query.toString(); // to remove ambiguous count for sqllite
            String output = input.replace("e1.group_id", "e2.group_id");
            query = new StringBuilder(output);

        }
        return query;
    }

    @Deprecated
    private static StringBuilder buildLegacyQuery(
            String[] projection,
            int splits,
            boolean hasUriClause,
            StringBuilder whereClause,
            List<String> groupByPhrase,
            List<String> customArgs,
            boolean uniqueCount) {
        boolean hasCountColumn = EntityQueryBuilder.hasCountColumn(projection);

        String selectClause = EntityQueryBuilder.selectColumns(projection);
        String baseSelect = hasCountColumn && hasUriClause ? EntityQueryBuilder.selectColumns(DatagraphContract.EntityColumns.allColumns) : selectClause;

        String joins = EntityQueryBuilder.entityJoinChain(splits);
        int numberOfIntersects = hasUriClause ? customArgs.size() : 1;

        StringBuilder query = new StringBuilder();
        for (int i = 0; i < numberOfIntersects; ++i) {
            if (i > 0) {
                query.append(" INTERSECT ");
            }
            query.append(baseSelect);
            query.append(" FROM ");
            query.append(joins);
            if (whereClause != null && whereClause.length() != 0) {
                query.append(" WHERE ");
                query.append(whereClause.toString());
            }
            if (!hasCountColumn || !hasUriClause) {
                if (groupByPhrase != null && !groupByPhrase.isEmpty()) {
                    query.append(" ");
                    query.append("group by ");
                    query.append(groupByPhrase);
                }
            }
        }
        if (hasCountColumn && hasUriClause) {
            query.insert(0, " FROM (");
            query.insert(0, selectClause);
            query.append(") ");
            query.append("e1");
            if (groupByPhrase != null && !groupByPhrase.isEmpty()) {
                query.append(" ");
                query.append("group by ");
                query.append(groupByPhrase);
            }
        }
        if (uniqueCount) {
            String input = query.toString(); // to remove ambiguous count for sqllite
            String output = input.replace("e1.group_id", "e2.group_id");
            query = new StringBuilder(output);
        }

        return query;
    }

    /**
     * Get the SELECT clause for the query
     * @param columnNames String[] array of column names to be queries
     * @param priorityCases the priority cases to modify for priority_state
     * @return String array representation of the SELECT portion of the query
     */
    static String selectClause(String[] columnNames, HashMap<String, String> priorityCases) {
        return buildSelect(columnNames, priorityCases, "e1.");
    }

    static String buildSelect(String[] columnNames, HashMap<String, String> priorityCases, String prefix) {
        StringBuilder builder = new StringBuilder("SELECT ");
        String[] mutatedProjection = EntityQueryBuilder.prefixColumns(prefix, columnNames, priorityCases);
        for (int i = 0; i < mutatedProjection.length; ++i) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(mutatedProjection[i]);
        }
        return builder.toString();
    }

    /**
     * Get the SELECT clause for the query
     * @param columnNames String[] array of column names to be queries
     * @return String array representation of the SELECT portion of the query
     */
    @Deprecated
    static String selectColumns(String[] columnNames) {
        return buildSelect(columnNames, null, "e1.");
    }

    @Deprecated
    static String selectColumnsWithPrefix(String[] columnNames, String entityPrefix) {
        StringBuilder rc = new StringBuilder("SELECT ");
        String[] mutatedProjection = EntityQueryBuilder.prefixColumns(entityPrefix, columnNames, null);
        for (int i = 0; i < mutatedProjection.length; ++i) {
            if (i != 0) {
                rc.append(", ");
            }
            rc.append(mutatedProjection[i]);
        }
        return rc.toString();
    }

    static String joinTables(List<Pair<Integer, Integer>> tables) {
        StringBuilder joinBuilder = new StringBuilder("entities_data");
        int tableIndex;
        joinBuilder.append(" ");
        joinBuilder.append("e1");

        for (Pair<Integer, Integer> table : tables) {
            int type = table.first;
            int totalTables = table.second;
            //Append the intersect to the relink
            if (type == 1) {
                //Start from 1st key again
                tableIndex = 0;
                for (int i = 0; i < totalTables; i++) {
                    tableIndex ++;
                    joinBuilder.append(EntityQueryBuilder.linkJoinFor(tableIndex));
                }
            } else {
                //Append the join to the current relink
                int previousTable = type;
                joinBuilder.append(EntityQueryBuilder.linkJoinBetween(previousTable, previousTable + 1));
                tableIndex = previousTable;
                for (int i = 1; i < totalTables; i++) {
                    tableIndex++;
                    joinBuilder.append(EntityQueryBuilder.linkJoinFor(tableIndex));
                }
            }
        }

        return joinBuilder.toString();
    }

    @Deprecated
    static String entityJoinChain(int splits) {
        StringBuilder joinBuilder = new StringBuilder("entities_data");

        int tableIndex = 0;
        joinBuilder.append(" ");
        joinBuilder.append("e1");
        for (int i = 0; i < splits; i++) {
            ++tableIndex;
            joinBuilder.append(EntityQueryBuilder.linkJoinFor(tableIndex));
        }

        return joinBuilder.toString();
    }

    /*
     * Joins the entity table to the next entity table through the links table.
     */
    static String linkJoinFor(int tableIndex) {
        return new Formatter(Locale.ROOT).format(
                " LEFT JOIN links_data l%d ON (e%d._id = l%d.from_entity_id) " +
                        "LEFT JOIN entities_data e%d ON (e%d._id = l%d.to_entity_id) ", tableIndex, tableIndex,
                tableIndex, tableIndex + 1, tableIndex + 1, tableIndex).toString();
    }

    static String linkJoinBetween(int beforeTableIndex, int afterTableIndex) {
        return new Formatter(Locale.ROOT).format(
                " LEFT JOIN links_data l%d ON (e%d._id = l%d.from_entity_id) " +
                        "LEFT JOIN entities_data e%d ON (e%d._id = l%d.to_entity_id) ", beforeTableIndex, 1,
                beforeTableIndex, afterTableIndex, afterTableIndex, beforeTableIndex).toString();
    }

    /**
     * Removes the specified clauses from the query
     * @param whereClause the entire query
     * @param clause the termClause which is defined as '<whereClause> <comparator> <value>' and which should be removed
     */
    static void removeClause(StringBuilder whereClause, String clause) {
        int index = whereClause.indexOf(clause);
        int moreTerms = whereClause.indexOf(" and ", index);
        if (moreTerms == -1) {
            moreTerms = whereClause.indexOf(" or ", index);
        }
        if (moreTerms != -1) {
            index = moreTerms;
        }
        if (index != -1) {
            int nextIndex = whereClause.indexOf("?", index);
            whereClause.delete(index, nextIndex + 1);
        }
    }

    static Cursor query(SQLiteDatabase database, String[] projection, String selection,
                        String[] selectionArgs, String orderBy, int mode, List<String> uriPredicates, boolean useSections, int sectionSize) {
        final boolean isComplex = mode == 2;
        final boolean uniqueCount = isComplex && selection != null && selection.contains("group_id");
        List<String> parentUrisList = new ArrayList<>();
        StringBuilder whereClause = null;
        if (selection != null) {
            whereClause = new StringBuilder(selection.toLowerCase(Locale.ENGLISH));
        }
        List<String> selectionArgsList = new ArrayList<>();
        List<String> havingArgs = new ArrayList<>();
        if (selectionArgs != null) {
            selectionArgsList.addAll(Arrays.asList(selectionArgs));
            moveHavingArgs(whereClause, selectionArgsList, havingArgs);

        }

        String senderIds = null;
        if (uriPredicates == null || uriPredicates.size() <= 0) {
            // do nothing, default argument was used
        } else {
            String[] paramPlaceHolders = new String[uriPredicates.size()];
            Arrays.fill(paramPlaceHolders, "?");
            senderIds = String.format(Locale.ENGLISH, "(%s)", Joiner.on(", ").join(paramPlaceHolders));
        }
        boolean isLinkQuery = EntityQueryBuilder.isLinkQuery(selection);
        StringBuilder groupByBuilder = new StringBuilder();
        EntityQueryBuilder.moveGroupBy(groupByBuilder, whereClause);
        HashMap<String, String> priorityCases = new HashMap<>();

        List<Pair<Integer, Integer>> splitMetadata = new ArrayList<>();
        List<String> customArgs;
        int totalTables;
        boolean lastIsUniqueFrom;

        if (whereClause != null) {
            List<Pair> linkedClauses = new ArrayList<>();
            if (!isLinkQuery && whereClause.toString().contains("mime_type in")) {
                EntityQueryBuilder.filterMimeTypes(isComplex, whereClause, selectionArgsList);
            }

            String[] whereTokens = whereClause.toString().split("\\?");

            //First split on all the parameters lists, to remove the values into their own respective lists
            for (int i = whereTokens.length - 1; i >= 0; --i) {
                extractLinkedClause(linkedClauses, whereTokens, selectionArgsList, i, whereClause, "linked_entity_uris");
                extractLinkedClause(linkedClauses, whereTokens, selectionArgsList, i, whereClause, "linked_entity_conditions");
                extractLinkedClause(linkedClauses, whereTokens, selectionArgsList, i, whereClause, "linked_entity_mimes");
                extractLinkedClause(linkedClauses, whereTokens, selectionArgsList, i, whereClause, "link_types");
            }
            EntityQueryBuilder.trimWhereClause(whereClause);

            customArgs = linkedClauses.size() == 0 ? selectionArgsList : null;

            List<String> uriDimension = new ArrayList<>();
            List<String> mimeDimension = new ArrayList<>();
            List<String> linkTypeDimension = new ArrayList<>();
            List<String> linkConditionDimension = new ArrayList<>();

            int splitTotal = 1;
            totalTables = 0;
            lastIsUniqueFrom = false;
            //***** Do the processing for each intersect, closed by its link types
            for (Pair linkedClause : linkedClauses) {
                String linkTypeValue = (String) linkedClause.first;
                List<String> values = (List<String>) linkedClause.second;
                switch (linkTypeValue) {
                    case "linked_entity_mimes":
                        mimeDimension = values;
                        break;
                    case "linked_entity_uris":
                        uriDimension = values;
                        break;
                    case "linked_entity_conditions":
                        linkConditionDimension = values;
                        break;
                    case "link_types":
                        linkTypeDimension = values;
                        // fall through
                    default:
                        List<List<String>> childArgs = new ArrayList<>();

                        totalTables = Math.max(Math.max(uriDimension.size(), mimeDimension.size()), linkTypeDimension.size());
                        splitMetadata.add(new Pair<>(splitTotal, totalTables));

                        //A unique count always joins at least one linked table
                        if (uniqueCount) {
                            totalTables = Math.max(totalTables, 1);
                        }

                        if (totalTables != 0 && uriDimension.size() == totalTables) {
                            String parentUris = uriDimension.get(totalTables - 1);
                            if (parentUris.contains("^")) {
                                //Unique uris for each intersect
                                parentUrisList.addAll(Arrays.asList(parentUris.split("\\^")));
                                lastIsUniqueFrom = true;
                            } else {
                                //Parent uris for all intersects
                                parentUrisList.addAll(Arrays.asList(parentUris.split("\\|")));
                                lastIsUniqueFrom = false;
                            }
                        }

                        int lastUriLimit = lastIsUniqueFrom ? parentUrisList.size() : 1;

                        //Copy the custom args into the first collection of children
                        for (int j = 0; j < lastUriLimit; j++) {
                            childArgs.add(new ArrayList<>(selectionArgsList));
                        }
                        EntityQueryBuilder.appendUriClauses(uriDimension, parentUrisList, lastIsUniqueFrom, totalTables, whereClause, childArgs);

                        EntityQueryBuilder.appendSplitClauses(linkConditionDimension, whereClause, "e", 2, EntityQueryBuilder.DEFAULT_COLUMNS);
                        EntityQueryBuilder.appendEqualsClauses(mimeDimension, whereClause, childArgs, "e", splitTotal + 1, "mime_type");
                        EntityQueryBuilder.appendEqualsClauses(linkTypeDimension, whereClause, childArgs, "l", splitTotal, "link_type");

                        splitTotal += totalTables;
                        //flatten all child args into selection args
                        customArgs = EntityQueryBuilder.flattenArgs(childArgs);

                        //Set these for the next intersect
                        uriDimension = new ArrayList<>();
                        mimeDimension = new ArrayList<>();
                        linkTypeDimension = new ArrayList<>();
                        linkConditionDimension = new ArrayList<>();
                        selectionArgsList = customArgs;
                        break;
                }
            }

            EntityQueryBuilder.qualifyColumns(whereClause, DatagraphContract.EntityColumns.allColumns, "e1.");
            //explicitly choose alias for certain priority_state calculated columns
            if (isLinkQuery) {
                EntityQueryBuilder.putPriorityMapping(mode, splitTotal - 1, "e", 2, priorityCases, "priority_state");
                EntityQueryBuilder.replacePriorityState(whereClause, priorityCases);
                EntityQueryBuilder.replacePriorityState(groupByBuilder, priorityCases);
            }
        } else {
            whereClause = new StringBuilder();
            customArgs = new ArrayList<>();
            totalTables = 0;
            lastIsUniqueFrom = false;
        }
        //Start the query building
        StringBuilder query = EntityQueryBuilder.buildQuery(projection, priorityCases, splitMetadata, lastIsUniqueFrom, whereClause, groupByBuilder.toString(), parentUrisList, uniqueCount);
        if (!TextUtils.isEmpty(senderIds)) {
            if (splitMetadata.isEmpty()) {
                // If there are no splits and we want sender-only queries then use the previous code path
                query = buildSenderQuery(whereClause, projection, senderIds, uriPredicates, customArgs, isComplex,
                        orderBy, totalTables, lastIsUniqueFrom, havingArgs, parentUrisList, uniqueCount);
            }
            else {
                // There is a sender id part as well as existing joins.
                // Update the inner query with the (...) for the sender ids
                // First insert the sender_id clause onto the relevant section
                int relevantSplit = splitMetadata.get(0).second;
                EntityQueryBuilder.insertSenderClause(query, relevantSplit, senderIds);
                // Now add the args for the sender ids
                customArgs.addAll(uriPredicates);
            }
        }

        if (orderBy != null && !orderBy.isEmpty()) {
            query.append(" ORDER BY ");
            query.append(orderBy);
            if (sectionSize > 0) {
                query.append(" LIMIT ");
                query.append(sectionSize);
            }
        }
        String rawSQL = query.toString();

        // Array-ify the selection args, with the having args at the end
        String[] queryArgs;
        if (customArgs != null && customArgs.size() > 0) {
            if (havingArgs.size() > 0) {
                customArgs.addAll(havingArgs);
            }
            queryArgs = customArgs.toArray(new String[customArgs.size()]);
        } else {
            queryArgs = null;
        }

        return useSections
                ? SectionUtils.rawQuerySectioned(database, toSectionType(orderBy), query.toString(), rawSQL, queryArgs, orderBy)
                : database.rawQuery(query.toString(), queryArgs);
    }

    /**
     * Flattens all the expanded args to use as query args
     * @param parameters the expanded sql parameters
     * @return the flattened parameters
     */
    static List<String> flattenArgs(List<List<String>> parameters) {
        if (parameters.size() > 0 && parameters.get(0).size() > 0) {
            List<String> rc = new ArrayList<>();
            for (List<String> argList : parameters) {
                for (String val : argList) {
                    rc.add(val);
                }
            }
            return rc;
        }
        return null;
    }

    static String uriMatchClause(String entityPrefix, int uriCount) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int i = 0; i < uriCount; ++i) {
            if (i != 0) {
                builder.append(" OR ");
            }
            builder.append(entityPrefix);
            builder.append("uri");
            builder.append(" = ?");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Maps the first column of a sorting clause to the timestamp column the sections are grouped by
     * @param orderBy the clause by which query results will be sorted
     * @return the section grouping for that column
     */
    static SectionUtils.SectionGrouping toSectionType(String orderBy) {
        String[] orderByClauses = splitOrder(orderBy);
        switch (orderByClauses[0]) {
            case "timestamp_override":
                return new SectionUtils.DateSectionGrouping("timestamp_override");
            case "timestamp":
                return new SectionUtils.DateSectionGrouping("timestamp");
            default:
                throw new IllegalArgumentException(
                        "Data Graph currently only supports Sections by timestamp");
        }
    }

    private static String[] splitOrder(String orderBy) {
        if (orderBy == null || orderBy.isEmpty()) {
            throw new IllegalArgumentException("An order must be supplied to generate sections");
        }

        String[] clauses = orderBy.replaceAll("^[,\\s]+", "").split("[,\\s]+");

        if (clauses.length == 0) {
            throw new IllegalArgumentException("An order must be supplied to generate sections");
        }

        return clauses;
    }

    @Deprecated
    private static void filterMimeTypes(boolean isComplex, StringBuilder whereClause, List<String> selectionArgsList) {
        boolean requiresLastMime = whereClause.toString().endsWith("?");
        String[] whereTokens = whereClause.toString().split("\\?");
        whereClause.delete(0, whereClause.length());

        HashSet<String> mimes = new HashSet<>();
        boolean isMime = false;
        boolean lastTokenWasMime = false;
        int mimeOffset = 0;
        for (int j = 0; j < whereTokens.length; ++j) {
            boolean shouldAppend = true;
            if (whereTokens[j].contains("mime_type in")) {
                isMime = true;
                String mime = selectionArgsList.get(j - mimeOffset);
                whereClause.append(whereTokens[j]);

                //drop sender mimes, conversation mimes of basic counts and duplicates; sms and mms mimes stay
                if (!mime.equals("vnd.android-dir/mms-sms-conversation")
                        && !mime.equals("vnd.android-dir/mms-sms")
                        && (mime.equals("vnd.android.cursor.item/vnd.bb.email-sender")
                        || (!isComplex && mime.equals("vnd.android.cursor.item/vnd.bb.email-conversation"))
                        || !mimes.add(mime))) {
                    selectionArgsList.remove(j - mimeOffset);
                    ++mimeOffset;
                    shouldAppend = false;
                    lastTokenWasMime = true;
                }
            } else if (isMime && !whereTokens[j].contains(",")) {
                whereClause.append(whereTokens[j]);
                isMime = false;
            } else if (isMime && whereTokens[j].contains(",")) {
                String mime = selectionArgsList.get(j - mimeOffset);
                if (!mime.equals("vnd.android-dir/mms-sms-conversation")
                        && !mime.equals("vnd.android-dir/mms-sms")
                        && (mime.equals("vnd.android.cursor.item/vnd.bb.email-sender")
                        || (!isComplex && mime.equals("vnd.android.cursor.item/vnd.bb.email-conversation"))
                        || !mimes.add(mime))) {
                    selectionArgsList.remove(j - mimeOffset);
                    ++mimeOffset;
                    shouldAppend = false;
                } else {
                    if (lastTokenWasMime) {
                        lastTokenWasMime = false;
                    }
                    else {
                        whereClause.append(whereTokens[j]);
                    }
                }
            } else {
                whereClause.append(whereTokens[j]);
            }
            if (j < whereTokens.length - 1 && shouldAppend) {
                whereClause.append("?");
            }
        }
        if (requiresLastMime) {
            whereClause.append("?");
        }
    }

    /**
     * For now we'll construct the more complicated query for sender-inclusive queries.
     *
     * @deprecated use {@link #buildQuery(String[], HashMap, List, boolean, StringBuilder, String, List, boolean)} instead
     */
    @Deprecated
    private static StringBuilder buildSenderQuery(StringBuilder whereClause, String[] projection, String senderIds,
                                                  List<String> uriPredicates, List<String> selectionArgs, boolean isComplex, String orderBy, int splits,
                                                  boolean hasUriClause, List<String> whereArgs, List<String> customArgs, boolean uniqueCount) {
        // we have to remove the prefixes from the input projection because we're going to be aliasing the
        // tables.
        if (projection.length == 3 && projection[2].contains("e1")) {
            projection[2] = projection[2].replace("e1.", "");
        }

        StringBuilder query;
        if (!isComplex) {
            whereClause.insert(0,
                    String.format(Locale.ENGLISH, whereClause.length() == 0 ? "%s" : "%s AND ", String.format(Locale.ENGLISH, "%s.%s IN %s",
                            "e1", "sender_id", senderIds)));
            query = buildLegacyQuery(projection, splits, hasUriClause, whereClause, whereArgs, customArgs, uniqueCount);
            //Need to escalate the input args as well
            selectionArgs.addAll(0, uriPredicates);
        } else {
            List<String> innerProjection;
            List<String> outerProjection;

            if (projection.length > 0) {
                outerProjection = new ArrayList<>(Arrays.asList(projection));
                innerProjection = new ArrayList<>(outerProjection);
            } else {
                outerProjection = new ArrayList<>();
                innerProjection = new ArrayList<>();
            }

            // the sender_id must be on the inner projection,
            // but we don't want to add it to the outer projection in case it wasn't there already
            if (!innerProjection.contains("sender_id")) {
                innerProjection.add("sender_id");
            }
            if (!TextUtils.isEmpty(orderBy)) {
                List<String> msgHolderColumnsList = Arrays.asList(DatagraphContract.EntityColumns.senderColumns);
                String[] orderByClauses = EntityQueryBuilder.splitOrder(orderBy);

                for (String orderByCol : orderByClauses) {
                    if (msgHolderColumnsList.contains(orderByCol)) {
                        if (!innerProjection.contains(orderByCol)) {
                            innerProjection.add(orderByCol);
                        }
                        if (!outerProjection.contains(orderByCol)) {
                            outerProjection.add(orderByCol);
                        }
                    }
                }
            }

            StringBuilder subQuery = EntityQueryBuilder.buildLegacyQuery(innerProjection.toArray(new String[innerProjection.size()]), splits, hasUriClause, whereClause, whereArgs, customArgs, uniqueCount);

            String format = "%s FROM (%s) ex LEFT JOIN %s lx ON (ex.%s IS NULL AND ex.%s = lx.%s AND lx.%s = ?) LEFT JOIN %s ey ON (lx.%s = ey.%s) WHERE ey.%s IN %s OR ex.%s IN %s GROUP BY ex.%s";

            String aliasedSelect = selectColumnsWithPrefix(outerProjection.toArray(new String[outerProjection.size()]), "ex.");

            String rawQuery = String.format(Locale.ENGLISH, format, aliasedSelect, subQuery, "links_data", "sender_id",
                    "_id", "from_entity_id", "link_type", "entities_data", "to_entity_id", "_id", "sender_id", senderIds,
                    "sender_id", senderIds, "_id");
            query = new StringBuilder(rawQuery);

            // the link type argument comes first, then the sender ids are repeated since
            // they appear in both the "ey" and "ex" conditions
            selectionArgs.add("3");
            selectionArgs.addAll(uriPredicates);
            selectionArgs.addAll(uriPredicates);
        }

        return query;
    }
}
