/*
 * Adds an optional LEFT JOIN to LOCAL_DUPS on queries over a subclass's table, matching dup_id to
 * local_dup_id. query first asks matchesColumns whether the projection or any clause mentions one
 * of the subclass's required columns. Only then does it widen the table expression with the join
 * and let expandColumns add those columns to the projection. When no required columns are given,
 * queries run unchanged against the plain table.
 */
package com.bridatix.asp.datamodel;

import android.database.Cursor;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class DupAwareDataModel extends BaseDataModel {

	protected abstract String getTableName();

	protected String[] getRequiredColumns() {
		return null;
	}

	/**
	 * Returns false when there are no required columns and true for a null or "*" projection.
	 * Otherwise it is true if a required column is listed in the projection or appears as plain
	 * substring text in selection, groupBy, having or sortOrder, so a name inside a longer
	 * identifier also counts.
	 */
	protected boolean matchesColumns(
		final String[] projection,
		final String selection,
		final String groupBy,
		final String having,
		final String sortOrder) {
		boolean matches = false;
		final String[] requiredColumns = getRequiredColumns();
		if (requiredColumns != null) {
			if ((projection == null) || ArrayUtils.contains(projection, "*")) {
				matches = true;
			} else {

				// check projection
				for (final String requiredColumn : requiredColumns) {
					if (ArrayUtils.contains(projection, requiredColumn)) {
						matches = true;
						break;
					}
				}

				// check other stuff if we need to
				if (!matches) {
					final String[] stuffing = new String[] { selection, groupBy, having, sortOrder };
					// The labelled break leaves both loops at the first hit.
					inner_loop:
					for (final String term : stuffing) {
						if (StringUtils.isNotEmpty(term)) {
							for (final String requiredColumn : requiredColumns) {
								if (term.contains(requiredColumn)) {
									matches = true;
									break inner_loop;
								}
							}
						}
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Needs non-null required columns, which holds because query calls it only after
	 * matchesColumns returned true. With table T, projection {"_id","*"} and required {"a","b"}
	 * where "a" was already listed, the result is {"_id","T.*","b"}. A null projection becomes
	 * {"T.*", required...}.
	 */
	private String[] expandColumns(final String tableName, final String[] projection) {
		String[] newProjection;
		final String[] requiredColumns = getRequiredColumns();

		// expand projection
		if (projection == null) {
			newProjection = new String[requiredColumns.length + 1];
			newProjection[0] = tableName + ".*";
			System.arraycopy(requiredColumns, 0, newProjection, 1, requiredColumns.length);
		} else {
			// replace *
			final ArrayList<String> list = new ArrayList<String>(requiredColumns.length + projection.length);
			for (String column : projection) {
				if (column.equals("*")) {
					// Qualifying the star as T.* keeps it to the base table's own columns instead
					// of also pulling every LOCAL_DUPS column.
					column = tableName + ".*";
				}
				list.add(column);
			}

			// add required columns not already included
			for (final String requiredColumn : requiredColumns) {
				if (!ArrayUtils.contains(projection, requiredColumn)) {
					list.add(requiredColumn);
				}
			}
			newProjection = list.toArray(new String[list.size()]);
		}
		return newProjection;
	}

	@Override
	public String getQueryTable() {
		return getTableName();
	}

	@Override
	public Cursor query(
		final QueryContext queryContext,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder,
		final String groupBy,
		final String having,
		final String limit,
		final long dupId) {

		String[] newProjection = projection;
		String queryTable = getQueryTable();
		final String tableName = queryTable;

		// Queries that never mention a required column skip the join entirely.
		if (matchesColumns(projection, selection, groupBy, having, sortOrder)) {

			// build query table with joins
			queryTable +=
					" LEFT JOIN LOCAL_DUPS" +
							" ON " + tableName + ".dup_id=LOCAL_DUPS.local_dup_id";

			// expand the projection to include specific columns
			newProjection = expandColumns(tableName, projection);

		}

		// run the query
		return queryContext.database.query(queryTable, newProjection, selection, selectionArgs, groupBy, having, sortOrder, limit);

	}

	/**
	 * Reports true for the model as a whole, even though a given query may run without the join.
	 */
	@Override
	public boolean usesJoin() {
		return true;
	}
}
