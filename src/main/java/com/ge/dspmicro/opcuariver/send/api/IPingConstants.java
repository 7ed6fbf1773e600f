/*
 * Names this river reports as its route and hop in route-validation pings.
 */
package com.ge.dspmicro.opcuariver.send.api;

public interface IPingConstants extends com.ge.dspmicro.river.api.IPingConstants
{
	public final static String SENDER_ROUTE_NAME = "OPCUA River Route";
	public final static String SENDER_HOP_NAME = "OPCUA_RIVER_SEND";
}
