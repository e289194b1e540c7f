/*
 * Turns a route path into an endpoint URL by putting the path into the rest_route query parameter
 * after ROUTE_PREFIX. Leading slashes and surrounding whitespace are stripped, and a null path
 * yields the bare prefix.
 */
package com.alnorel.serviceoperations;

import java.net.URL;

final class AvjRest {
    private static final String ROUTE_PREFIX = "/avj-mobile/v1/";

    private AvjRest() {
    }

    static URL endpoint(String path) throws Exception {
        String route = path == null ? "" : path.trim();
        while (route.startsWith("/")) {
            route = route.substring(1);
        }

        String query = "";
        int queryIndex = route.indexOf('?');
        // The path's own query is joined with '&' because the URL already has one: "/devices?x=1"
        // gives rest_route=/avj-mobile/v1/devices&x=1.
        if (queryIndex >= 0) {
            query = route.substring(queryIndex + 1);
            route = route.substring(0, queryIndex);
        }

        StringBuilder endpoint = new StringBuilder(BuildConfig.BASE_URL).append("index.php?rest_route=")
                .append(ROUTE_PREFIX)
                .append(route);
        if (!query.isEmpty()) {
            endpoint.append('&').append(query);
        }
        return new URL(endpoint.toString());
    }
}
