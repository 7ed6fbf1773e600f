// Stand-in for the platform's machine gateway types (com.ge.dspmicro.machinegateway.types), written from their callers in this project.
package com.ge.dspmicro.machinegateway.types;

public enum PDataCategory
{
	PING
}
