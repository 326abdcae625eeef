package com.bradezo.mypassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.bradezo.mypassword.activity.MAuthMainActivity;

import org.junit.Test;

public class LoginTest extends AppHost {
    @Test
    public void newDeviceRegistersAndSetsItsPin() throws Exception {
        MAuthMainActivity main = register("홍길동", "01012345678");
        assertTrue(server.isRegistered("01012345678"));
        setPin(main, "1234");
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("mauth_unlock_key", 0));
    }
}
