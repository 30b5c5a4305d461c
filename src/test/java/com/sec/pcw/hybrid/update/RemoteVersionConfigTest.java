package com.sec.pcw.hybrid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version file rules UpdateFromMarketManager rests on: model markets only for the own model and SDK, defaults, failed loads. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVersionConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XML = "<VersionConfig><ForceUpdateVersion>7</ForceUpdateVersion>"
            + "<GlobalMarkets><Market>GooglePlay</Market><Market>SamsungApps</Market></GlobalMarkets>"
            + "<Model name=\"SM-A\" sdk=\"23\"><Market>SamsungApps</Market></Model>"
            + "<Model name=\"SM-B\"><Market>GooglePlay</Market></Model><PreferredVersionCode>9</PreferredVersionCode></VersionConfig>";

    @Test
    public void marketsAndVersionsForModelAndSdk() throws Exception {
        File cache = tmp.newFile();
        Files.write(cache.toPath(), XML.getBytes(StandardCharsets.UTF_8));

        RemoteVersionConfig config = new RemoteVersionConfig("SM-A", 23);
        config.load(cache, null);
        assertEquals(7, config.getForceUpdateVersion());
        assertEquals(Collections.singletonList("SamsungApps"), Collections.list(config.getModelMarkets()));
        assertEquals(2, Collections.list(config.getGlobalMarkets()).size());
        assertEquals(9, config.getPreferredVersionCode());
        assertEquals(-1, config.getAlternateVersionCode());

        RemoteVersionConfig otherSdk = new RemoteVersionConfig("SM-A", 24);
        otherSdk.load(cache, null);
        assertFalse(otherSdk.hasModelMarket());
        RemoteVersionConfig anySdk = new RemoteVersionConfig("SM-B", 30);
        anySdk.load(cache, null);
        assertTrue(anySdk.hasModelMarket());
    }

    @Test
    public void failedDownloadLeavesNoEarlierValues() throws Exception {
        File cache = tmp.newFile();
        Files.write(cache.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        RemoteVersionConfig config = new RemoteVersionConfig("SM-A", 23);
        config.load(cache, null);
        try {
            config.load(cache, Uri.parse("http://127.0.0.1:1/web/version_slpf2.xml"));
            fail("nothing listens on port 1");
        } catch (Exception expected) {
        }
        assertEquals(0, config.getForceUpdateVersion());
        assertFalse(config.hasModelMarket());
    }
}
