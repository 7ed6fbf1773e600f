// Stand-in for the platform's river API (com.ge.dspmicro.river.api), written from its callers in this project.
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * The status of one transfer of a river; each river says which codes count as success.
 */
public abstract class TransferStatus
{
	public enum State
	{
		SUCCESSFUL, FAILED
	}

	private final UUID transferUuid;
	private final String riverName;
	private final int statusCode;
	private final String statusMsg;

	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMsg)
	{
		this.transferUuid = transferUuid;
		this.riverName = riverName;
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}

	public UUID getTransferUuid()
	{
		return transferUuid;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public abstract State getState();

	public String toString()
	{
		return "TransferStatus [transferUuid=" + transferUuid + ", riverName=" + riverName + ", statusCode=" + statusCode
				+ ", statusMsg=" + statusMsg + "]";
	}
}
