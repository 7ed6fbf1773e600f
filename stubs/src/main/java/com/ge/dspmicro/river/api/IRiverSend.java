// Stand-in for the platform's river API (com.ge.dspmicro.river.api), written from its callers in this project.
package com.ge.dspmicro.river.api;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * A river that sends a stream with its transfer properties, addressed by its name.
 */
public interface IRiverSend
{
	public String getRiverName();

	public UUID transfer(InputStream data, Map<String, String> properties);
}
