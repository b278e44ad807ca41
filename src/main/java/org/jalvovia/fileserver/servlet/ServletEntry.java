package org.jalvovia.fileserver.servlet;

/**
 * A servlet of the file server: the name under which it answers ("/servlet/NAME") and its class,
 * a RequestHandler made anew for each request.
 */
public class ServletEntry {
    private final String name;
    private final Class<?> servletClass;

    public ServletEntry(String name, Class<?> servletClass) {
        this.name = name;
        this.servletClass = servletClass;
    }

    public String getName() {
        return name;
    }

    public Class<?> getServletClass() {
        return servletClass;
    }
}
