/*
 * Callback that receives a latest-version string and an update URL.
 */
package com.weltadex.dash.actclient;

public interface IActNewReleaseAlertHandler
{
	void alertNewRelease(String in_strLatestVersion, String in_strUpdateUrl);
}
