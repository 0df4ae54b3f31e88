package com.ge.dspmicro.river.api;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

/**
 * A river: hands data on to its destination.
 */
public interface IRiverSend {

    /**
     * @return the river's name
     */
    String getRiverName();

    /**
     * @return the route validation of this river
     */
    IValidateRoute getValidateRoute();

    /**
     * Hands data on.
     *
     * @param data the data
     * @param properties how to hand it on, may be null
     * @return the transfer's id
     * @throws RiverException when the data can't be handed on
     */
    UUID transfer(InputStream data, Map<String, String> properties);
}
