/*
 * Actuator endpoint with id server, marked not sensitive, with properties bound under
 * endpoints.server. invoke returns null, so all behaviour comes from the MVC adapter built on it.
 */
package com.pelsavio.pixiebob.source.endpoint;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "endpoints.server", ignoreUnknownFields = true)
public class ServerEndpoint extends AbstractEndpoint<Void> {

    public ServerEndpoint() {
        super("server", false);
    }

    @Override
    public Void invoke() {
        return null;
    }
}
