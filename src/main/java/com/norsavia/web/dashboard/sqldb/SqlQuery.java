/*
 * Request body for a query: SQL text plus the column names to return.
 */
package com.norsavia.web.dashboard.sqldb;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SqlQuery {
    String query;
    String[] columns;
}
