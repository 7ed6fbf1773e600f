package com.ge.dspmicro.opcuariver.send.api;

import com.ge.dspmicro.opcuariver.send.impl.OpcuaRiverResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OpcuaRiverSendRequest class is the encapsulated object when requesting a send operation on an OPC/UA river instance. 
 * Note that each OpcuaRiverSendRequest has an internal unique identifier
 * 
 */
public class OpcuaRiverSendRequest
{
	protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverSendRequest.class);
	private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();

	public static final String PROPKEY_CONTENT_TYPE = "contentType";
	public static final String PROPKEY_CONTENT_DISPOSITION = "contentDisposition";
	public static final String PROPKEY_CONTENT_DESCRIPTION = "contentDescription";


	private UUID transferId;

	/* Content Type */
	private String contentType;

	/* Content disposition */
	private String contentDisposition;

	/* Content description */
	private String contentDescription;

	/* Payload to be sent to the target */
	private InputStream stream;
	
	/** Filename of payload */
	private String filename;

	/**
	 * The request constructor sets the transfer id to an internally generated UUID based on java UUID object,
	 * opens the given file as the payload stream and keeps its name
	 * 
	 * @param file file to send
	 */
	public OpcuaRiverSendRequest(File file) throws FileNotFoundException
	{
		// The file is opened before the name is set, so a missing file throws
		// FileNotFoundException and no request is created.
		this(new FileInputStream(file));
		filename = file.getName();
	}
	
	/**
	 * The request constructor sets the transfer id to an internally generated UUID based on java UUID object and the
	 * payload stream to the passed object
	 * 
	 * @param stream payload stream
	 */
	public OpcuaRiverSendRequest(InputStream stream)
	{
		// Each request gets a fresh random UUID. OpcuaRiverPing keys pending pings by it to match
		// later transfer status callbacks.
		transferId = UUID.randomUUID();
		setStream(stream);
	}

	/**
	 * @return the transferId
	 */
	public UUID getTransferId()
	{
		return transferId;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType)
	{
		// Null is rejected but an empty string is accepted. Disposition and description have no
		// such check and may stay null.
		if (null == contentType)
		{
			String message = _resources.getString("OpcuaRiverSendRequest.contentType.null");
			_logger.error(message);
			throw new IllegalArgumentException(message);
		}
		this.contentType = contentType;
	}

	/**
	 * @return the contentDisposition
	 */
	public String getContentDisposition()
	{
		return contentDisposition;
	}

	/**
	 * @param contentDisposition the contentDisposition to set
	 */
	public void setContentDisposition(String contentDisposition)
	{
		this.contentDisposition = contentDisposition;
	}

	/**
	 * @return the content description
	 */
	public String getContentDescription()
	{
		return contentDescription;
	}

	/**
	 * @param contentDescription the contentDescription to set.
	 */
	public void setContentDescription(String contentDescription)
	{
		this.contentDescription = contentDescription;
	}

	/**
	 * @return the stream
	 */
	public InputStream getStream()
	{
		return stream;
	}

	/**
	 * @param stream the stream to set
	 */
	private void setStream(InputStream stream)
	{
		// Only the constructors call this, so the stream is fixed once built. A null stream makes
		// construction fail with IllegalArgumentException.
		if (null == stream)
		{
			String message = _resources.getString("OpcuaRiverSendRequest.stream.null");
			_logger.error(message);
			throw new IllegalArgumentException(message);
		}
		this.stream = stream;
	}

	/**
	 * @return the filename
	 */
	public String getFileName()
	{
		// Null when built from a stream, since only the File constructor sets it.
		return filename;
	}

}
