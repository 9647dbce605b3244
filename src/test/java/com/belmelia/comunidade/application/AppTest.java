/*
 * In a freshly started app with nothing configured, App.getServerAddress must return null.
 */
package com.belmelia.comunidade.application;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void noServerAddressBeforeACustomerIsChosen() {
        assertNull(App.getServerAddress());
    }
}
