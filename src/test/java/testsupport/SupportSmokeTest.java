package testsupport;

import static org.junit.Assert.assertTrue;

import ads.mediation.AdManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportSmokeTest {
    @Test
    public void starts() {
        TestSupport.started(Configs.all(), null);
        assertTrue(AdManager.getInstance().loaders.containsKey("d2"));
    }
}
