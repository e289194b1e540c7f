/*
 * Checks that AvjRest.endpoint drops leading spaces and slashes from a path, joins the path's own
 * query with an ampersand, and maps null to the bare route.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvjRestTest {
    @Test
    public void endpointJoinsThePathsOwnQueryWithAnAmpersand() throws Exception {
        assertEquals(BuildConfig.BASE_URL + "index.php?rest_route=/avj-mobile/v1/devices&x=1",
                AvjRest.endpoint(" //devices?x=1").toString());
        assertEquals(BuildConfig.BASE_URL + "index.php?rest_route=/avj-mobile/v1/", AvjRest.endpoint(null).toString());
    }
}
