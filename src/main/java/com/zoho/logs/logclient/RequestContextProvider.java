/*
 * Declares one accessor that supplies the current request's ID.
 */
package com.zoho.logs.logclient;

public interface RequestContextProvider {

    String getRequestID();

}
