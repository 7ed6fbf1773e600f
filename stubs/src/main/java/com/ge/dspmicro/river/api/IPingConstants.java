// Stand-in for the platform's river API (com.ge.dspmicro.river.api), written from its callers in this project.
package com.ge.dspmicro.river.api;

/**
 * The base of the ping constants of each river; this project reads none of its own.
 */
public interface IPingConstants
{
}
