// Base of the tests that start the app: Robolectric runner, and a new "process" for each test (Host.reset).
package com.garlatro.homefinance;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void endProcess() {
        Host.reset();
    }
}
