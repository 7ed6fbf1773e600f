/*
 * River transfer status whose state is derived from the sign of its status code.
 */
package com.ge.dspmicro.opcuariver.send.api;

import java.util.UUID;

public final class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus
{
	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMsg)
	{
		super(transferUuid, riverName, statusCode, statusMsg);
	}

	public State getState()
	{
		// Zero counts as success, while a negative code such as -1 gives FAILED.
		if (getStatusCode() >= 0)
		{
			return State.SUCCESSFUL;
		}
		else
		{
			return State.FAILED;
		}
	}
}
