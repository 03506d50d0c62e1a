package com.lanteza.wms.application;

/**
 * Stand-in for the media server's API: a plain application instance for the example and tests.
 */
public class ApplicationInstance implements IApplicationInstance
{
}
