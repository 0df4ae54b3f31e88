/*
 * Holds the configuration property ids and their default and minimum values, which the client
 * manager uses in its metatype definition.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

public class WsConfig {
    public static final String PROP_MAXCONNECTIONS = "com.ge.dspmicro.wsclient.maxconnections";
    public static final String PROP_IDLE_TIMEOUT = "com.ge.dspmicro.wsclient.idle.timeout";
    public static final String PROP_CONNECTION_TIMEOUT = "com.ge.dspmicro.wsclient.connection.timeout";
    
    public static final int DEFAULT_MAX_CONNECTIONS = 25;
    public static final int LOWLIMIT_MAX_CONNECTIONS = 1;
    
    /**
     * Kept in milliseconds as long values; the metatype annotations turn them into string
     * defaults.
     */
    public static final long DEFAULT_IDLE_TIMEOUT = 300000;     //Idle Timeout 5mins
    public static final long DEFAULT_CONNECTION_TIMEOUT = 15000;  //Connection Timeout 15sec

    }
