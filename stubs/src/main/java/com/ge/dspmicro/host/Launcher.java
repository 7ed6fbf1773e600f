// Stand-in for the host that loads this bundle: it starts a real OSGi framework with Declarative Services,
// Configuration Admin and the bundle, registers the stand-in OPC-UA server, configures one river and acts on it.
package com.ge.dspmicro.host;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Usage: Launcher RIVER_NAME OPCUA_SERVER_NAME [ping:NAME | send:FILE | transfer:FILE]...
 * The system property launcher.bundles lists the bundle files to install and start, separated by commas.
 */
public class Launcher
{
	private static final String RIVER_PID = "com.ge.dspmicro.opcuariver.send";
	private static final String RIVER_UUID = "com.ge.dspmicro.opcuariver.send.river.uuid";

	private static final BlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<TransferStatus>();

	public static void main(String[] args) throws Exception
	{
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// resolves on the calling thread, so that no resolver thread outlives the framework
		settings.put("felix.resolver.parallelism", "1");
		settings.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ge.dspmicro.river.api,com.ge.dspmicro.validateroute.api,"
				+ "com.ge.dspmicro.machinegateway.types,com.ge.dspmicro.opcua.server.api,org.slf4j;version=1.7.36,"
				+ "aQute.bnd.annotation.metatype;version=1.45.0,org.osgi.service.cm;version=1.6.0");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(settings);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String location : System.getProperty("launcher.bundles").split(","))
		{
			context.installBundle(new File(location).toURI().toString()).start();
		}

		MemoryOpcuaServer server = new MemoryOpcuaServer(args[1]);
		context.registerService(IDataManager.class, server, null);
		context.registerService(IRiverStatusCallback.class, new IRiverStatusCallback()
		{
			public void transferStatusChange(TransferStatus transferStatus)
			{
				statuses.add(transferStatus);
			}

			public ContentCategory getContentCategory()
			{
				return null;
			}
		}, null);

		Configuration configuration = service(context, ConfigurationAdmin.class, null).createFactoryConfiguration(RIVER_PID, null);
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("com.ge.dspmicro.opcuariver.send.river.name", args[0]);
		properties.put("com.ge.dspmicro.opcuariver.send.opcua.server.name", args[1]);
		configuration.update(properties);

		// Route validation takes the route, whose river reference starts the river; it waits until the river that
		// its configuration now names is bound to the route.
		IValidateRoute route = service(context, IValidateRoute.class, null);
		IRiverSend river = service(context, IRiverSend.class, "(" + RIVER_UUID + "=*)");
		for (int i = 0; i < 100 && !route.getParameterDescriptions().get(0).getPossibleValues().contains(args[0]); i++)
		{
			Thread.sleep(100);
		}
		System.out.println("River " + river.getRiverName() + ": id " + river.getClass().getMethod("getRiverId").invoke(river)
				+ ", configuration uuid " + configuration.getProperties().get(RIVER_UUID));
		System.out.println("Route " + route.getRouteName() + ":");
		for (ParameterDescription description : route.getParameterDescriptions())
		{
			System.out.println("  " + description.getName() + " (" + description.getCaption() + "), rivers offered: "
					+ description.getPossibleValues());
		}

		for (int i = 2; i < args.length; i++)
		{
			String action = args[i].substring(0, args[i].indexOf(':'));
			String argument = args[i].substring(action.length() + 1);
			if (action.equals("ping"))
			{
				BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<PongMessage>();
				route.ping(route.createPingMessage(Collections.<String, Object>singletonMap("river", argument), pongs::add));
				PongMessage pong = pongs.poll(5, TimeUnit.SECONDS);
				System.out.println(args[i] + ": " + (pong == null ? "no pong within 5 seconds"
						: "pong from " + pong.getHopName() + ", " + pong.getStatus() + ": " + pong.getMessage()));
				continue;
			}
			try
			{
				System.out.println(args[i] + ": " + status(action.equals("send") ? send(river, new File(argument))
						: river.transfer(new FileInputStream(argument), transferProperties(argument))));
			}
			catch (InvocationTargetException e)
			{
				System.out.println(args[i] + ": " + e.getCause().getMessage());
			}
			catch (Exception e)
			{
				System.out.println(args[i] + ": " + e.getMessage());
			}
			System.out.println("  server " + server.getName() + " holds " + server.size() + " values");
		}
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * IOpcuaRiverSend.send(new OpcuaRiverSendRequest(file)), with the bundle's own classes
	 */
	private static UUID send(IRiverSend river, File file) throws Exception
	{
		Class<?> requestClass = river.getClass().getClassLoader().loadClass("com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest");
		return (UUID) river.getClass().getMethod("send", requestClass).invoke(river, requestClass.getConstructor(File.class).newInstance(file));
	}

	private static Map<String, String> transferProperties(String fileName)
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("contentType", "application/x-java-serialized-object");
		properties.put("contentDescription", fileName);
		return properties;
	}

	private static String status(UUID transferId) throws InterruptedException
	{
		TransferStatus status;
		do
		{
			status = statuses.poll(5, TimeUnit.SECONDS);
		}
		while (status != null && !status.getTransferUuid().equals(transferId));
		return status == null ? "no status within 5 seconds" : "status " + status.getStatusCode() + ", " + status;
	}

	private static <T> T service(BundleContext context, Class<T> type, String filter) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			Collection<ServiceReference<T>> references = context.getServiceReferences(type, filter);
			if (!references.isEmpty())
			{
				return context.getService(references.iterator().next());
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("No service " + type.getName() + " " + filter);
	}
}
