package com.dorvotra.app;

import backend.ApiStandIn;

import org.junit.After;
import org.junit.Before;

/** Tests whose app calls reach the backend stand-in of stubs/. */
abstract class WithStandIn {
    ApiStandIn api;

    @Before
    public void startStandIn() throws Exception {
        api = ApiStandIn.start();
    }

    @After
    public void stopStandIn() {
        api.close();
    }
}
