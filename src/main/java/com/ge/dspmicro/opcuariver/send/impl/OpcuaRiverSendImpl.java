package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.IPingConstants;
import com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest;
import com.ge.dspmicro.opcuariver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IOpcuaRiverSend service interface implementation
 */
@Component(
        name = IOpcuaRiverSend.SERVICE_PID,
        provide = { IOpcuaRiverSend.class, IRiverSend.class },
        designateFactory = OpcuaRiverSendImpl.OpcuaRiverConfiguration.class,
        configurationPolicy = ConfigurationPolicy.require)
public class OpcuaRiverSendImpl implements IOpcuaRiverSend, IRiverSend {
    /**
     * Logger
     */
    protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverSendImpl.class);

    /**
     * Resources
     */
    private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();

    /* Thread pool */
    private ExecutorService threadPool;

    /* OPCUA River Sender configuration */
    private OpcuaRiverConfigImpl opcuaRiverConfig;

    /* The registered callbacks. */
    private HashSet<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();

    /* Configuration Admin Service Interface */
    private ConfigurationAdmin configAdmin;
    
    /* OPCUA River "Validator" Route. */
    private IValidateRoute opcuaRiverSenderRoute;
    
    /* The OPCUA Server related data */
    private Map<String, IDataManager> opcuaDataManagerMap = new HashMap<String, IDataManager>();
	private IDataManager opcuaDataManager;

    /**
     * OSGi Component start method
     * 
     * @param ctx
     *            the component context
     */
    @Activate
    public void activate(ComponentContext ctx) {
        /* Get our properties */
        Dictionary<String, Object> origDictionary = ctx.getProperties();

        // Each activation creates its own pool, and deactivate shuts it down.
        threadPool = Executors.newCachedThreadPool();

        /* Make sure we got them */
        if (origDictionary != null) {
            // Property values are turned into strings with toString(), because the river config is
            // built from a string table.
            Hashtable<String, String> riverProps = new Hashtable<String, String>();

            /* Iterate and clean them up */
            Enumeration<String> keys = origDictionary.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                riverProps.put(key, origDictionary.get(key).toString());

            }

            // A missing or empty uuid means this instance has none yet. A new one is generated and
            // written back to Configuration Admin so that later activations reuse it.
            String riverIdStr = riverProps.get(IOpcuaRiverConfig.PROPKEY_RIVER_ID);
            if (riverIdStr == null || riverIdStr.length() == 0) {
                /* Persist a new one */
                String riverInstancePid = riverProps.get(Constants.SERVICE_PID);
                // configAdmin is a mandatory reference, so it is bound before activate runs.
                UUID newRiverId = generateAndPersistRiverId(riverInstancePid);

                /* Add it to our "existing" properties */
                riverProps.put(IOpcuaRiverConfig.PROPKEY_RIVER_ID, newRiverId.toString());
            }

            /* Store off our properties */
            opcuaRiverConfig = new OpcuaRiverConfigImpl(riverProps);
            // The data manager is picked by matching the configured server name against
            // IDataManager.getName(). It stays null until a manager with that name is bound, and
            // addOpcuaDataManager fills it in later.
            opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
        } else {
            String message = _resources.getString("OpcuaRiverSendImpl.config.read.fail"); //$NON-NLS-1$
            _logger.error(message);
            throw new RiverException(message);
        }

    }

    /**
     * OSGi Component stop method
     * 
     * @param ctx
     *            the component context
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (this.callbacks != null) {
            this.callbacks.clear();
        }

        if (threadPool != null) {
            // shutdownNow interrupts running transfers and discards any not yet started. Neither
            // gets a status callback.
            threadPool.shutdownNow();
        }

        /* Release configuration */
        opcuaRiverConfig = null;
        configAdmin = null;
    }

    /**
     * OSGi Component modify method
     * 
     * @param ctx
     *            the component context
     */
    @Modified
    public void modified(ComponentContext ctx) {
        // A configuration change rebuilds the component by running a full deactivate followed by a
        // fresh activate. The services still bound, which deactivate releases, are kept across it.
        ConfigurationAdmin boundConfigAdmin = configAdmin;
        HashSet<IRiverStatusCallback> boundCallbacks = new HashSet<IRiverStatusCallback>(callbacks);
        deactivate(ctx);
        configAdmin = boundConfigAdmin;
        callbacks.addAll(boundCallbacks);
        activate(ctx);
    }
    
    // Many data managers can be bound at once, keyed by name. A second manager with the same name
    // replaces the first.
    @Reference(type = '*')
	public void addOpcuaDataManager(IDataManager dataManager) {
		this.opcuaDataManagerMap.put(dataManager.getName(), dataManager);
		
		// Before activation there is no config, so the manager is only stored in the map.
		// activate() selects it afterwards.
		if (this.opcuaRiverConfig != null){
			this.opcuaDataManager = this.opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
		}
	}

	public void removeOpcuaDataManager(IDataManager dataManager) {
		// Removal is by name and manager, so a manager that replaced this one under its name stays.
		opcuaDataManagerMap.remove(dataManager.getName(), dataManager);
		
		if (this.opcuaRiverConfig != null){
			this.opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
		}
	}


    /**
     * 
     * @param riverInstancePid
     * @return newRiverId
     */
    private UUID generateAndPersistRiverId(String riverInstancePid) {

        /* Generate a new river id */
        UUID newRiverId = UUID.randomUUID();
        // Both the read and the update failure end up as a RiverException, which makes activation
        // fail.
        try {
            /*
             * get a handle to the service properties for this river instance pid
             */
            Configuration config = configAdmin.getConfiguration(riverInstancePid);
            // If no Configuration object is returned, the new id is still used but not persisted,
            // so the next activation generates another one.
            if (config != null) {
                Dictionary<String, Object> configProps = config.getProperties();

                /* Add our new river id */
                configProps.put(IOpcuaRiverConfig.PROPKEY_RIVER_ID, newRiverId.toString());

                /* Update these props back to the configuration admin */
                try {
                    config.update(configProps);
                } catch (IOException e) {
                    String msg = _resources.getString("OpcuaRiverSendImpl.config.update.failed"); //$NON-NLS-1$
                    _logger.error(msg, e);
                    throw new RiverException(msg, e);
                }
            }
        } catch (IOException e) {
            String msg = _resources.getString("OpcuaRiverSendImpl.config.read.fail"); //$NON-NLS-1$
            _logger.error(msg, e);
            throw new RiverException(msg, e);
        }

        return newRiverId;
    }

    @Override
    public IOpcuaRiverConfig getRiverConfig() {
        return opcuaRiverConfig;
    }

    @Override
    public UUID send(OpcuaRiverSendRequest request) {
        // A null request fails with a NullPointerException that carries a localized message.
        if (request == null) {
            String message = _resources.getString("OpcuaRiverSendImpl.param.null"); //$NON-NLS-1$
            throw new NullPointerException(message);
        }

        List<PDataValue> values = null;

        /* Special handling for ping content type */
        if (IRiverStatusCallback.ContentCategory.PING.toString().equals(request.getContentType())) {
            values = new ArrayList<PDataValue>();
            PDataValue valuePing = new PDataValue();
            valuePing.setCategory(PDataCategory.PING);
            values.add(valuePing);
        } else {
            try {
                values = PDataUtil.deserializeDataValue(request.getStream());
            } catch (IOException e) {
                String message = _resources.getString("OpcuaRiverSendImpl.failed.to.write.stream", getRiverName()); //$NON-NLS-1$
                _logger.error(message, e);
                throw new RiverException(message, e);
            }

            // An empty or unreadable payload is rejected here, before any task is queued.
            if ((values == null) || values.isEmpty()) {
                String message = _resources.getString("OpcuaRiverSendImpl.no.data.to.send", request.getTransferId().toString()); //$NON-NLS-1$
                _logger.error(message);
                throw new RiverException(message);
            }
        }

        // Create the runnable task for routing
        OpcuaClientTask task = new OpcuaClientTask(opcuaDataManager, callbacks, values, request.getTransferId(), getRiverName());
        // The task captures the data manager as it is now. If it is null, run() throws inside
        // createDataValue and reports status -1 through the callbacks. send() returns without
        // waiting, so the outcome is only reported through the callbacks.
        threadPool.submit(task);

        /* Return the transfer id back to the caller. */
        return request.getTransferId();
    }

    /**
     * Add a callback to get notified when there is a change in transfer status.
     * 
     * @param callback
     *            the callback
     */
    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("OpcuaRiverSendImpl.callback.added")); //$NON-NLS-1$
        }
        // Callbacks are added and removed under the set's own lock.
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Remove a callback from transfer status.
     * 
     * @param callback
     *            the callback to remove
     */
    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("OpcuaRiverSendImpl.callback.removed")); //$NON-NLS-1$
        }
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Set the Configuration Admin service
     * 
     * @param configAdmin
     *            the Configuration Admin service
     */
    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /**
     * Unset the Configuration Admin service
     * 
     * @param configAdmin
     *            the Configuration Admin service
     */
    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }
    
    /***
     * 
     * @param validateRoute
     */
    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute validateRoute) {
		/* For we care about the OPCUA Validate Route only.*/
		if(IPingConstants.SENDER_ROUTE_NAME.equals(validateRoute.getRouteName())){
			// Only the route named exactly "OPCUA River Route" is kept. Other routes are ignored.
			this.opcuaRiverSenderRoute = validateRoute;
		}
    }
    
    /***
     * 
     * @param validateRoute
     */
    public void removeValidateRoute(IValidateRoute validateRoute) {
		/* For we care about the OPCUA Validate Route only.*/
		if(IPingConstants.SENDER_ROUTE_NAME.equals(validateRoute.getRouteName())){
			// Removing that route clears the field, and getValidateRoute() then returns null.
			this.opcuaRiverSenderRoute = null;
		}
	}

    /**
     * Get the OPCUA River Sender physical id
     * <p>
     * This can be a generated or you can set it.
     * 
     * @return the river's id
     */
    public UUID getRiverId() {
        // This returns null before activation and after deactivation.
        return opcuaRiverConfig == null ? null : opcuaRiverConfig.getRiverId();
    }

    @Override
    public String getRiverName() {
        return opcuaRiverConfig == null ? null : opcuaRiverConfig.getName();
    }
    
    /**
     * Get the Validate Route
     * @return opcuaRiverValidateRoute
     */
    public IValidateRoute getValidateRoute() {
		return this.opcuaRiverSenderRoute;
	}

    /*****
     * Builds a send request from the stream and the transfer properties and sends it.
     */
    public UUID transfer(InputStream data, Map<String, String> properties) {
        if (_logger.isDebugEnabled()) {
            // The property dump is built only when debug logging is on.
            String debugPrint = "\nTransfer request properties: "; //$NON-NLS-1$
            if (properties == null) {
                debugPrint += "null"; //$NON-NLS-1$
            } else {
                for (String key : properties.keySet()) {
                    debugPrint += "\n" + key + "=" + properties.get(key); //$NON-NLS-1$ 
                }
            }
            _logger.debug(debugPrint);
        }

        OpcuaRiverSendRequest request = new OpcuaRiverSendRequest(data);

        // Only non-empty values override the request defaults, and other keys are ignored. With
        // null properties, the request carries just the stream.
        if (properties != null) {
            String value = properties.get(OpcuaRiverSendRequest.PROPKEY_CONTENT_TYPE);
            if (value != null && value.length() > 0) {
                request.setContentType(value);
            }

            value = properties.get(OpcuaRiverSendRequest.PROPKEY_CONTENT_DISPOSITION);
            if (value != null && value.length() > 0) {
                request.setContentDisposition(value);
            }

            value = properties.get(OpcuaRiverSendRequest.PROPKEY_CONTENT_DESCRIPTION);
            if (value != null && value.length() > 0) {
                request.setContentDescription(value);
            }
        }

        return send(request);
    }

    /**
     * Task that writes the data values to the OPCUA server
     */
    static class OpcuaClientTask implements Runnable {
        /* The list of data values. */
        private List<PDataValue> dataValueList;

        /* The OPCUA data manager to write the data to */
        private IDataManager opcuaDataManager;

        /* The registered callbacks */
        private Set<IRiverStatusCallback> callbacks;

        /* The Transfer ID */
        private UUID transferId;

        /* The River Name */
        private String riverName;

        /**
         * The task keeps references to the list and the callback set, not copies.
         */
        public OpcuaClientTask(
        		IDataManager opcuaDataManager, 
        		Set<IRiverStatusCallback> callbacks,
                List<PDataValue> dataValueList, 
                UUID transferId, 
                String riverName) {
            this.dataValueList = dataValueList;
            this.opcuaDataManager = opcuaDataManager;
            this.transferId = transferId;
            this.riverName = riverName;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            TransferStatus transferStatus;
            try {
            	
            	/* Send the data to OPCUA.*/
				List<Boolean> result = opcuaDataManager.createDataValue(dataValueList);
        
                /*
                 * Use our callbacks to notify that we have completed the
                 * transfer successfully
                 */
                try {
                	
                	/* Determine the send result and then inform the observers (river callbacks).*/
                	if(result != null && result.size() == this.dataValueList.size()){
                		
                		// A transfer counts as complete only if the result list matches the value
                		// list in size and every entry is Boolean.TRUE. For example, 3 values with
                		// result [true, null, true] give status -1.
                		boolean allCompleted = true;
                		for(int i=0; i<result.size(); i++){
                			allCompleted = allCompleted && Boolean.TRUE.equals(result.get(i));
                		}
                		
                		if(allCompleted){
                			/* All the data values were written to OPCUA.*/
                			String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed"); //$NON-NLS-1$
		                    // Status 1 means every value was written, and -1 marks any failure.
		                    transferStatus = new TransferStatus(transferId, riverName, 1, message);
		                    _logger.info(message);
                		} else {
                			/* Not all data values were written to OPCUA.*/
                			String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed.with.error"); //$NON-NLS-1$
		                    // A partial write is reported the same way as a total failure.
		                    transferStatus = new TransferStatus(transferId, riverName, -1, message);
		                    _logger.error(message);
                		}
                	} else {
                		/* Not all data values were written to OPCUA.*/
            			String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed.with.error"); //$NON-NLS-1$
	                    // A null result, or one whose size differs from the value list, counts as
	                    // failure.
	                    transferStatus = new TransferStatus(transferId, riverName, -1, message);
	                    _logger.error(message);
                	}

                	notifyCallbacks(transferStatus);
                    
                    
                } catch (Exception ce) {
                    _logger.error(_resources.getString("OpcuaClientTask.callback.completed.error"), ce); //$NON-NLS-1$
                }
            } catch (Exception e) {
                String message = _resources.getString("OpcuaRiverSendImpl.transfer.failed"); //$NON-NLS-1$
                transferStatus = new TransferStatus(transferId, riverName, -1, message);
                _logger.error(message, e);

                /* Update our callback */
                notifyCallbacks(transferStatus);
            }
        }

        private void notifyCallbacks(TransferStatus transferStatus) {
            // The task holds the same set that add/removeRiverStatusCallback change, so callbacks
            // bound after send() can still be notified. It is read under the same lock, and an
            // exception from one callback is logged without keeping the status from the later ones.
            synchronized (callbacks) {
                for (IRiverStatusCallback callback : callbacks) {
                    try {
                        callback.transferStatusChange(transferStatus);
                    } catch (Exception ce) {
                        _logger.error(_resources.getString("OpcuaClientTask.callback.completed.error"), ce); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * OSGi Metatype Interface
     * <p>
     * Defines what configuration options we expect and meta description for the
     * River Configuration
     * 
     *
     */
    @Meta.OCD(name = "%opcuaRiverSend.name") //$NON-NLS-1$
    interface OpcuaRiverConfiguration {
        /**
         * The river name is required and has an empty default.
         */
        @Meta.AD(
                name = "%riverName.name", //$NON-NLS-1$
                description = "%riverName.description", //$NON-NLS-1$
                id = IOpcuaRiverConfig.PROPKEY_RIVER_NAME,
                required = true,
                deflt = "") //$NON-NLS-1$
        public String riverName();

        /**
         * This must match the getName() of a bound IDataManager, or sends have no target.
         */
        @Meta.AD(
                name = "%opcuaServerName.name", //$NON-NLS-1$
                description = "%opcuaServerName.description", //$NON-NLS-1$
                id = IOpcuaRiverConfig.PROPKEY_OPCUA_SERVER_NAME,
                required = true,
                deflt = "") //$NON-NLS-1$
        public String opcuaServerName();
        
    }
}
