/*
 * Single-method callback that receives a message string to show as an alert.
 */
package com.weltadex.dash.actclient;

public interface IActGenericAlertHandler
{
	void showAlert(String in_strMesg);
}
