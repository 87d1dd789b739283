package com.evdatec.heights;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Each test gets an empty backend replacement that the app points at, and an empty media store. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithBackend {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.startBackend();
        MediaStoreProvider.PATHS.clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
