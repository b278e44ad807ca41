package org.jalvovia.server.http.handler;

import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;

/**
 * Answers one HTTP request of the file server.
 */
public interface RequestHandler {
    void handle(ServerRequest request, ServerResponse response);
}
