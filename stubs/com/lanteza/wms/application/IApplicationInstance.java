package com.lanteza.wms.application;

/**
 * Stand-in for the media server's API: the application instance a reader plays for.
 */
public interface IApplicationInstance
{
}
