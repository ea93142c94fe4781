package com.belnenor.pangousa;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void phoneAndSmsCodeOpenTheMap() {
        MainActivity main = AppRun.loginByPhone("5551230001");
        assertNotNull(main);
        System.out.println(AppRun.screen(main));
    }
}
