// Stand-in for the platform's river API (com.ge.dspmicro.river.api), written from its callers in this project.
package com.ge.dspmicro.river.api;

/**
 * Told of the status of every transfer of the rivers it is bound to.
 */
public interface IRiverStatusCallback
{
	public enum ContentCategory
	{
		PING
	}

	public void transferStatusChange(TransferStatus transferStatus);

	public ContentCategory getContentCategory();
}
