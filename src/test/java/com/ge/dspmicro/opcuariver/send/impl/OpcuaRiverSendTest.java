/*
 * Tests the OPC-UA river and its ping route together, using mocked Configuration Admin, component
 * contexts and OPC-UA data managers in place of the OSGi runtime. Before each test, start binds
 * the river to Configuration Admin, to a server named opcua1, to the ping component and to a
 * recording callback, activates it from properties with service.pid pid1, and only then binds the
 * river to the ping component; stop deactivates it. Each transfer status and pong goes into a
 * blocking queue that the tests poll with a timeout, so they pass whether the river reports on the
 * calling thread or on another. The tests take status code 1 as success and -1 as failure.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Wires the river and the ping component to each other, to Configuration Admin and to an OPC-UA server by their
 * bind methods, as Declarative Services does.
 */
class OpcuaRiverSendTest
{
	/**
	 * Answers getConfiguration("pid1"), the service.pid that properties() puts into every
	 * configuration.
	 */
	private final ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
	private final Configuration configuration = mock(Configuration.class);
	/**
	 * Named like the server in the river's configuration, and it reports every value as written.
	 */
	private final IDataManager server = server("opcua1");
	private final IRiverStatusCallback callback = mock(IRiverStatusCallback.class);
	/**
	 * Filled by the callback's answer in start and emptied by nextStatus; JUnit makes a new test
	 * instance per method, so no status leaks between tests.
	 */
	private final BlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<>();
	private final BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<>();
	/**
	 * Each pong the ping component reports lands in pongs, where nextPong waits for it.
	 */
	private final IPongNotification notification = pongs::add;
	private final OpcuaRiverSendImpl river = new OpcuaRiverSendImpl();
	private final OpcuaRiverPing ping = new OpcuaRiverPing();

	@BeforeEach
	void start() throws IOException
	{
		// These properties hold no river id, so activation is expected to create a UUID and write
		// it back through configuration.update.
		Hashtable<String, Object> config = properties("river1", "opcua1");
		when(configAdmin.getConfiguration("pid1")).thenReturn(configuration);
		when(configuration.getProperties()).thenReturn(config);
		doAnswer(call -> statuses.add(call.getArgument(0))).when(callback).transferStatusChange(any());

		river.setConfigAdmin(configAdmin);
		river.addOpcuaDataManager(server);
		// The ping component is also a status callback; the last test expects it to pong only for
		// transfers it started itself.
		river.addRiverStatusCallback(ping);
		river.addRiverStatusCallback(callback);
		river.addValidateRoute(ping);
		// The context gets a copy, so a change the river makes to one table does not show in the
		// other.
		river.activate(context(new Hashtable<>(config)));
		// Bound after activation, when the river already has the name river1 from its
		// configuration.
		ping.addOpcuaRiverSend(river);
	}

	@AfterEach
	void stop()
	{
		river.deactivate(null);
	}

	@Test
	void startsRiverFromItsConfigurationAndKeepsTheUuidItWritesBack() throws Exception
	{
		assertEquals("river1", river.getRiverName());
		assertEquals("opcua1", river.getRiverConfig().getOpcuaServerName());
		@SuppressWarnings("unchecked")
		ArgumentCaptor<Dictionary<String, Object>> written = ArgumentCaptor.forClass(Dictionary.class);
		// verify without a count means exactly one update, the write-back from the activation in
		// start.
		verify(configuration).update(written.capture());
		assertEquals(river.getRiverId().toString(), written.getValue().get(IOpcuaRiverConfig.PROPKEY_RIVER_ID));

		// A second river activated from the written dictionary finds the UUID there: it must keep
		// the same id and must not fetch its configuration again, so getConfiguration stays at the
		// one call made in start.
		OpcuaRiverSendImpl restarted = new OpcuaRiverSendImpl();
		restarted.setConfigAdmin(configAdmin);
		restarted.activate(context(written.getValue()));
		assertEquals(river.getRiverId(), restarted.getRiverId());
		verify(configAdmin, times(1)).getConfiguration(any());
		restarted.deactivate(null);

		// After a rename, the river still writes to opcua1, so the transfer succeeds with code 1.
		river.modified(context(properties("river2", "opcua1")));
		assertEquals("river2", river.getRiverName());
		river.transfer(values(1), null);
		assertEquals(1, nextStatus().getStatusCode());
	}

	@Test
	void writesToTheServerNamedInItsConfigurationWheneverItIsBound() throws Exception
	{
		IDataManager other = server("opcua2");
		// Binding a server with a different name leaves the river with nothing to write to, so the
		// first transfer fails with -1.
		river.removeOpcuaDataManager(server);
		river.addOpcuaDataManager(other);
		river.transfer(values(1), null);
		assertEquals(-1, nextStatus().getStatusCode());

		IDataManager late = server("opcua1");
		// A server named opcua1 bound later is used even though opcua2 is still bound, and only it
		// receives the two values.
		river.addOpcuaDataManager(late);
		river.transfer(values(2), null);
		assertEquals(1, nextStatus().getStatusCode());
		verify(late).createDataValue(argThat(values -> values.size() == 2));
		verify(other, never()).createDataValue(any());
	}

	@Test
	void sendsTheValuesOfAFile(@TempDir File folder) throws Exception
	{
		File file = new File(folder, "values.ser");
		// The file holds three serialized values; the UUID that send returns must match the status
		// that reports them.
		Files.copy(values(3), file.toPath());

		UUID transferId = river.send(new OpcuaRiverSendRequest(file));

		TransferStatus status = nextStatus();
		assertEquals(transferId, status.getTransferUuid());
		assertEquals(1, status.getStatusCode());
		assertEquals(TransferStatus.State.SUCCESSFUL, status.getState());
		verify(server).createDataValue(argThat(values -> values.size() == 3));
	}

	@Test
	void transfersWithTheContentPropertiesItIsGiven() throws Exception
	{
		// An empty contentDisposition is accepted along with the other content properties.
		river.transfer(values(2), Map.of("contentType", "application/x-java-serialized-object",
				"contentDisposition", "", "contentDescription", "two values"));
		assertEquals(1, nextStatus().getStatusCode());
		verify(server).createDataValue(argThat(values -> values.size() == 2));

		// With contentType PING, an empty stream is expected to become a single value of category
		// PING instead of being deserialized.
		river.transfer(new ByteArrayInputStream(new byte[0]), Map.of("contentType", "PING"));
		assertEquals(1, nextStatus().getStatusCode());
		verify(server).createDataValue(argThat(values -> values.size() == 1 && values.get(0).getCategory() == PDataCategory.PING));
	}

	@Test
	void pingGoesThroughTheNamedRiver() throws Exception
	{
		// Names the river by the "river" parameter; the pong must come from the hop
		// OPCUA_RIVER_SEND, and a PING value must reach the server.
		ping.ping(ping.createPingMessage(Map.of("river", "river1"), notification));

		PongMessage pong = nextPong();
		assertEquals("OPCUA_RIVER_SEND", pong.getHopName());
		assertEquals(PongStatus.SUCCESSFUL, pong.getStatus());
		verify(server).createDataValue(argThat(values -> values.get(0).getCategory() == PDataCategory.PING));
	}

	@Test
	void describesItsRouteWithTheRiversBoundNow()
	{
		assertEquals("OPCUA River Route", ping.getRouteName());
		assertEquals(IRiverStatusCallback.ContentCategory.PING, ping.getContentCategory());
		assertSame(ping, river.getValidateRoute());

		// Only river1 is bound, so the single "river" parameter offers exactly that name.
		List<ParameterDescription> descriptions = ping.getParameterDescriptions();
		assertEquals(1, descriptions.size());
		// This local shadows the river field for the rest of the test.
		ParameterDescription river = descriptions.get(0);
		assertEquals("river", river.getName());
		assertEquals("River", river.getCaption());
		assertEquals("The name of the OPC-UA river that the ping goes through.", river.getDescription());
		assertEquals(List.of("river1"), river.getPossibleValues());
	}

	@Test
	void speaksItsMessagesWithTheirArguments()
	{
		OpcuaRiverResources resources = OpcuaRiverResources.getInstance();
		// The argument 42 is put into the message, and a key with no message comes back unchanged.
		assertEquals("Transfer 42 holds no data values to send.", resources.getString("OpcuaRiverSendImpl.no.data.to.send", "42"));
		assertEquals("No OPC-UA river is available to ping through.", resources.getString("OpcuaRiverPing.no.rivers.available"));
		assertEquals("no.such.key", resources.getString("no.such.key"));
	}

	@Test
	void refusesAConfigurationWithoutPropertiesOrRiverNameButNotOneWithoutServerName()
	{
		// A context with no properties at all must be refused.
		assertThrows(RiverException.class, () -> new OpcuaRiverSendImpl().activate(context(null)));
		Hashtable<String, Object> nameless = properties("", "opcua1");
		// These new rivers have no Configuration Admin, so each is given an id to skip the
		// write-back.
		nameless.put(IOpcuaRiverConfig.PROPKEY_RIVER_ID, UUID.randomUUID().toString());
		assertThrows(RiverException.class, () -> new OpcuaRiverSendImpl().activate(context(nameless)));

		Hashtable<String, Object> serverless = properties("river2", "");
		serverless.put(IOpcuaRiverConfig.PROPKEY_RIVER_ID, UUID.randomUUID().toString());
		OpcuaRiverSendImpl river = new OpcuaRiverSendImpl();
		river.activate(context(serverless));
		assertEquals("river2", river.getRiverName());
		// An empty server name is stored as null, not refused.
		assertNull(river.getRiverConfig().getOpcuaServerName());
		river.deactivate(null);
	}

	@Test
	void failsToStartWhenTheNewUuidCannotBeWrittenBack() throws Exception
	{
		// The properties passed below hold no river id, so activation takes the write-back path
		// and hits this IOException, which must surface as a RiverException.
		doAnswer(call -> { throw new IOException("disk full"); }).when(configuration).update(any());
		OpcuaRiverSendImpl river = new OpcuaRiverSendImpl();
		river.setConfigAdmin(configAdmin);
		assertThrows(RiverException.class, () -> river.activate(context(properties("river2", "opcua1"))));
	}

	@Test
	void refusesRequestsWithoutValues() throws Exception
	{
		// Covers, in turn: a null request, bytes that are no serialized object, an empty list, a
		// null stream and a null content type; none of them may reach the server.
		assertThrows(NullPointerException.class, () -> river.send(null));
		assertThrows(RiverException.class, () -> river.transfer(new ByteArrayInputStream("Ping".getBytes()), null));
		assertThrows(RiverException.class, () -> river.transfer(serialized(new ArrayList<PDataValue>()), null));
		assertThrows(IllegalArgumentException.class, () -> new OpcuaRiverSendRequest((InputStream) null));
		assertThrows(IllegalArgumentException.class, () -> new OpcuaRiverSendRequest(values(1)).setContentType(null));
		verify(server, never()).createDataValue(any());
	}

	@Test
	void reportsFailureUnlessEveryValueIsWritten() throws Exception
	{
		// Three answers in turn: flags with a false and a null among them, one flag for three
		// values, and an exception. Each must give status -1 and state FAILED.
		doReturn(Arrays.asList(true, false, null)).doReturn(List.of(true)).doThrow(new IllegalStateException("server down"))
				.when(server).createDataValue(any());
		for (int i = 0; i < 3; i++)
		{
			river.transfer(values(3), null);
			TransferStatus status = nextStatus();
			assertEquals(-1, status.getStatusCode());
			assertEquals(TransferStatus.State.FAILED, status.getState());
		}
	}

	@Test
	void pongsFailedWhereThePingCannotGoThrough() throws Exception
	{
		// A ping component with no river bound must fail at once.
		OpcuaRiverPing unbound = new OpcuaRiverPing();
		unbound.ping(new PingMessage(Map.of("river", "river1"), notification));
		assertEquals(PongStatus.FAILED, nextPong().getStatus());

		// A ping without the "river" parameter fails.
		ping.ping(new PingMessage(Map.of(), notification));
		assertEquals(PongStatus.FAILED, nextPong().getStatus());

		ping.ping(new PingMessage(Map.of("river", "nosuch"), notification));
		PongMessage unknown = nextPong();
		assertEquals(PongStatus.FAILED, unknown.getStatus());
		// For an unknown name, the failure message lists the bound rivers, here [river1].
		assertTrue(unknown.getMessage().contains("[river1]"), unknown.getMessage());

		// A river whose server is gone fails the ping as well.
		river.removeOpcuaDataManager(server);
		ping.ping(new PingMessage(Map.of("river", "river1"), notification));
		assertEquals(PongStatus.FAILED, nextPong().getStatus());

		IOpcuaRiverSend failing = mock(IOpcuaRiverSend.class);
		when(failing.getRiverName()).thenReturn("river2");
		// The exception text from a river's send must appear in the pong message.
		when(failing.send(any())).thenThrow(new RiverException("no route"));
		ping.addOpcuaRiverSend(failing);
		ping.ping(new PingMessage(Map.of("river", "river2"), notification));
		PongMessage failed = nextPong();
		assertEquals(PongStatus.FAILED, failed.getStatus());
		assertTrue(failed.getMessage().contains("no route"), failed.getMessage());
	}

	@Test
	void refusesPingsWithoutNotificationAndIgnoresOtherTransfers() throws Exception
	{
		assertThrows(RiverException.class, () -> ping.ping(null));
		assertThrows(RiverException.class, () -> ping.ping(new PingMessage(Map.of("river", "river1"), null)));

		river.transfer(values(1), null);
		assertEquals(1, nextStatus().getStatusCode());
		// This status is of the river send API type, for a random transfer that no ping started,
		// so no pong may follow within 200 ms.
		ping.transferStatusChange(new com.ge.dspmicro.opcuariver.send.api.TransferStatus(UUID.randomUUID(), "river1", 1, "done"));
		assertNull(pongs.poll(200, TimeUnit.MILLISECONDS));
	}

	private TransferStatus nextStatus() throws InterruptedException
	{
		// Returns null after 5 seconds, so a status that never comes makes the test fail on the
		// call that follows instead of hanging.
		return statuses.poll(5, TimeUnit.SECONDS);
	}

	private PongMessage nextPong() throws InterruptedException
	{
		return pongs.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * service.pid pid1 ties these properties to the configuration that configAdmin hands out.
	 */
	private static Hashtable<String, Object> properties(String riverName, String serverName)
	{
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("service.pid", "pid1");
		properties.put(IOpcuaRiverConfig.PROPKEY_RIVER_NAME, riverName);
		properties.put(IOpcuaRiverConfig.PROPKEY_OPCUA_SERVER_NAME, serverName);
		return properties;
	}

	private static ComponentContext context(Dictionary<String, Object> properties)
	{
		ComponentContext context = mock(ComponentContext.class);
		when(context.getProperties()).thenReturn(properties);
		return context;
	}

	/**
	 * Answers one TRUE per value it is given, for example three values give [true, true, true],
	 * which the river counts as all written.
	 */
	private static IDataManager server(String name)
	{
		IDataManager server = mock(IDataManager.class);
		when(server.getName()).thenReturn(name);
		when(server.createDataValue(any())).thenAnswer(call -> Collections.nCopies(call.<List<?>>getArgument(0).size(), true));
		return server;
	}

	/**
	 * Serializes count default PDataValue objects as one ArrayList, the form the river
	 * deserializes.
	 */
	private static InputStream values(int count) throws IOException
	{
		List<PDataValue> values = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			values.add(new PDataValue());
		}
		return serialized(values);
	}

	/**
	 * Uses Java object serialization; the returned stream can be read only once, so each transfer
	 * needs a fresh one.
	 */
	private static InputStream serialized(Object object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
