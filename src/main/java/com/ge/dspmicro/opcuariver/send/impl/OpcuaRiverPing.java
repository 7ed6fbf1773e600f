/*
 * Answers route-validation pings for OPC/UA rivers. The ping method checks the message, finds the
 * bound river whose name matches the "river" parameter, and sends that river a small "Ping"
 * payload as an ordinary send request. The request's transfer id is stored in pingMessageMap. When
 * that transfer is later reported through transferStatusChange, the matching ping gets a pong and
 * its entry is removed. Having no rivers, a missing or unknown river name, or a RiverException
 * from the send each get an immediate FAILED pong, while a null message or pong notification
 * throws.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.IPingConstants;
import com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = OpcuaRiverPing.SERVICE_PID,
		   provide = { IRiverStatusCallback.class, IValidateRoute.class})
public class OpcuaRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants
{
	protected final static String SERVICE_PID = "com.ge.dspmicro.opcuariver.send.ping";
	
	private static Logger _logger = LoggerFactory.getLogger(OpcuaRiverPing.class);
	private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();

	// Copy-on-write, so sendPing and getParameterDescriptions can iterate while rivers are bound
	// or unbound at the same time.
	private List<IOpcuaRiverSend> opcuaRiverSendList = new CopyOnWriteArrayList<>();
	// Holds pending pings, keyed by the transfer id of their send request; an entry lives from
	// just before the send until the pong goes out.
	private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();
	// Random for each component instance, so the id changes whenever the component is created
	// again.
	private final UUID routeId = UUID.randomUUID();
	// Reported as the hop name in every pong sent by this class.
	private String currentHopName = SENDER_HOP_NAME;

	@Activate
	public void activate(ComponentContext ctx)
	{
		if (_logger.isDebugEnabled())_logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
	}
	
	@Deactivate
	public void deactivate(ComponentContext ctx)
	{
		// Pings still waiting here are dropped without any pong.
		opcuaRiverSendList.clear();
		pingMessageMap.clear();
		
		if (_logger.isDebugEnabled())_logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
	}
	
	// Called for each IOpcuaRiverSend service that is bound; this list is what ping searches by
	// river name.
	@Reference(type = '*')
	public void addOpcuaRiverSend(IOpcuaRiverSend send)
	{
		if (opcuaRiverSendList != null) opcuaRiverSendList.add(send);
	}
	
	public void removeOpcuaRiverSend(IOpcuaRiverSend send)
	{
		if (opcuaRiverSendList != null) opcuaRiverSendList.remove(send);
	}

	@Override
	public void transferStatusChange(TransferStatus transferStatus)
	{
		// Statuses for transfers that ping did not register, such as ordinary data sends, are
		// logged at debug level and ignored.
		UUID pingId = transferStatus.getTransferUuid();
		IPingMessage pingMessage = pingMessageMap.get(pingId);
		
		if (pingMessage == null)
		{
			if (_logger.isDebugEnabled()) _logger.debug(_resources.getString("OpcuaRiverPing.no.ping", this.currentHopName, transferStatus.toString()));
			return;
		}
		
		String infoMsg;
		PongMessage.PongStatus pongStatus;
		// A code of zero or more counts as success: 0 gives a SUCCESSFUL pong, while -1 gives a
		// FAILED pong whose message carries the code.
		if (transferStatus.getStatusCode() >= 0)
		{
			infoMsg = _resources.getString("OpcuaRiverPing.ping.success", transferStatus.toString());
			pongStatus = PongMessage.PongStatus.SUCCESSFUL;
			_logger.info(infoMsg);
		}
		else
		{
			infoMsg = _resources.getString("OpcuaRiverPing.ping.failure", transferStatus.getStatusCode(), transferStatus.toString());
			pongStatus = PongMessage.PongStatus.FAILED;
			_logger.error(infoMsg);
		}
				
		pingMessage.pong(this.currentHopName, pongStatus, infoMsg);
		
		// Removing the entry after the pong means a repeated status for the same transfer falls
		// into the no-ping branch above.
		pingMessageMap.remove(pingId);
	}

	@Override
	public ContentCategory getContentCategory()
	{
		return ContentCategory.PING;
	}

	@Override
	public void ping(IPingMessage pingMessage)
	{
		// A null message or notification leaves nothing to reply to, so these two cases throw,
		// while the later checks reply with a FAILED pong.
		if (null == pingMessage)
		{
			String errMsg = _resources.getString("OpcuaRiverPing.null.ping");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}
		
		if (null == pingMessage.getPongNotification())
		{
			String errMsg = _resources.getString("OpcuaRiverPing.null.pong.notification");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}			
			
		// With no rivers bound, the ping fails here before any request is built.
		if (opcuaRiverSendList.size() == 0)
		{
			String errMsg = _resources.getString("OpcuaRiverPing.no.rivers.available");
			_logger.error(errMsg);
			pingMessage.pong(this.currentHopName, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}
		
		// The target comes from the "river" parameter offered by getParameterDescriptions; a null
		// or empty value fails the ping in the else branch.
		String riverName = (String)pingMessage.getParams().get("river");
		if ((riverName != null) && !riverName.isEmpty())
		{
			InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
			OpcuaRiverSendRequest request = new OpcuaRiverSendRequest(pingStream);
			request.setContentDescription("Ping");
			request.setContentDisposition("");
			request.setContentType(ContentCategory.PING.toString());
			// The ping is registered before sending, so a status reported during send already
			// finds it; the catch below and the no-match path in sendPing remove it again.
			pingMessageMap.put(request.getTransferId(), pingMessage);
			
			try
			{
				sendPing(request, riverName);
			}
			
			catch (RiverException re)
			{
				//Error occurred during send
		    	String infoMsg =  _resources.getString("OpcuaRiverPing.ping.sendPing.failure", re.getMessage(), "SEND FAILURE");
		    	// Send errors are answered with a FAILED pong instead of being passed to the
		    	// caller, and the ping waits no more.
		    	pingMessageMap.remove(request.getTransferId());
		    	pingMessage.pong(this.currentHopName, PongMessage.PongStatus.FAILED, infoMsg);
			}
		}
		else
		{
			String errMsg = _resources.getString("OpcuaRiverPing.river.name.missing", "river");
			_logger.error(errMsg);
			pingMessage.pong(this.currentHopName, PongMessage.PongStatus.FAILED, errMsg);
		}
	}
	
	// Sends to the first bound river whose name equals riverName exactly; a RiverException from
	// send propagates to ping, which answers it.
	private void sendPing(OpcuaRiverSendRequest request, String riverName) throws RiverException
	{
		for (IOpcuaRiverSend river : opcuaRiverSendList)
		{
			if (river.getRiverName().equals(riverName))
			{
				river.send(request);
				return;
			}
		}
		
		// When nothing matches, the FAILED pong lists the bound names, so asking for "B" with
		// rivers A and C reports [A, C].
		List<String>validRiverNames = new ArrayList<>();
		for (IOpcuaRiverSend river : opcuaRiverSendList)
		{
			validRiverNames.add(river.getRiverName());
		}

		String errMsg = _resources.getString("OpcuaRiverPing.invalid.river.name", riverName, validRiverNames.toString());
		_logger.error(errMsg);
		// The entry was put by ping just before this call, so it is present here.
		IPingMessage pingMessage = pingMessageMap.get(request.getTransferId());
		pingMessage.pong(this.currentHopName, PongMessage.PongStatus.FAILED, errMsg);
		pingMessageMap.remove(request.getTransferId());
	}
	
	public UUID getRouteId()
	{
		return routeId;
	}
	
	@Override
	public String getRouteName()
	{
		return SENDER_ROUTE_NAME;
	}
	
	@Override
	public List<ParameterDescription> getParameterDescriptions()
	{
		// The only parameter offered is "river", whose possible values are the names of the rivers
		// bound at call time; the list is empty when none are bound.
		List<ParameterDescription> paramDescs = new ArrayList<>();
		
		ParameterDescription riverParam = new ParameterDescription("river",
				_resources.getString("OpcuaRiverPing.parameter.caption.name"),
				_resources.getString("OpcuaRiverPing.parameter.description.name"),
				true,
				Meta.Type.String);
		List<Object>riverNames = new ArrayList<>();
		for (IOpcuaRiverSend river : opcuaRiverSendList)
		{
			riverNames.add(river.getRiverName());
		}
		riverParam.setPossibleValues(riverNames);
		paramDescs.add(riverParam);
		
		return paramDescs;
	}
	
	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification)
	{
		return new PingMessage(params, pongNotification);
	}

}
