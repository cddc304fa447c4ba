/*
 * Callback that receives one named statistic as a long value with a one-character measurement
 * type.
 */
package com.weltadex.dash.actclient;

public interface IActStatsUpdateHandler {

	void statsUpdate(String in_strFieldName, long in_lFieldData, char in_cMeasType);

}
