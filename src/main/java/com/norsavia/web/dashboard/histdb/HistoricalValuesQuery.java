/*
 * Request body for the values endpoint; Lombok generates accessors for its bucket, measurements,
 * time range and sampling options.
 */
package com.norsavia.web.dashboard.histdb;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class HistoricalValuesQuery {
	String bucket;
	String[] measurements;
	long startTime;
	long endTime;
	String samplePeriod;
	String sampleAggregateFunction;
}
