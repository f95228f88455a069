package fr.mirotix.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainRoutingTest {

    @Test
    public void driverWithoutOrderReachesDriverHome() {
        AppTestSupport.signIn("driver", AppTestSupport.newAccount("driver"));
        Activity screen = AppTestSupport.follow(AppTestSupport.launch());
        assertEquals(DriverMainActivity.class, screen.getClass());
    }
}
