// Base of the reference-data tests: AppTest's end of the process, made whole by waiting for the app's upload loop to end and clearing what its last pass rebuilt.
package com.garlatro.homefinance;

import org.junit.After;

public abstract class RefAppTest extends AppTest {

    @After
    @Override
    public void endProcess() {
        super.endProcess();
        RefSteps.awaitLoopThreadsEnd();
        Host.reset();
    }
}
