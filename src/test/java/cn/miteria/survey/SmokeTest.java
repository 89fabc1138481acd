package cn.miteria.survey;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void assetsAndKeystore() throws Exception {
        keystore.AndroidKeyStoreStandIn.install();
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("cn.miteria.survey", c.getPackageName());
        c.getAssets().open("issuer-public.der").close();
        app.device.SecureAuthStore.encryptAndStore(c, "x", "hello");
        assertEquals("hello", app.device.SecureAuthStore.decrypt(c, "x"));
    }
}
