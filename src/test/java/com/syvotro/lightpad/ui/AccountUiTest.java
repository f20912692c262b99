package com.syvotro.lightpad.ui;

import static org.junit.Assert.assertTrue;

import com.syvotro.lightpad.ui.houses.NewHouseFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountUiTest {
    private final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void signUpThenCreateAHouse() throws Exception {
        phone.tap("create_account");
        phone.type("first_name", "Ana");
        phone.type("last_name", "Lima");
        phone.type("email", "ana@home.example");
        phone.type("password", "first-pass");
        phone.type("password_again", "first-pass");
        phone.tap("apply");
        assertTrue(phone.text(), phone.await(() -> phone.top() instanceof NewHouseFragment));
        System.out.println(phone.text());
    }
}
