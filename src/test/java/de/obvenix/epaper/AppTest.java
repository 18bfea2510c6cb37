package de.obvenix.epaper;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** Test base: the stand-in server runs and MainActivity has started (after the first start's tutorial). */
abstract class AppTest {

    StandInServer server;
    MainActivity main;

    @Before
    public void startServerAndApp() throws Exception {
        // The server starts before the app, so MainActivity's first requests can reach it. It is
        // stopped again after each test.
        server = StandInServer.start();
        main = Ui.startMain();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
