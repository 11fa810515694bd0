/*
 * Shows that Match compares the current Build.MODEL against a separate model set for each
 * ConfigType, and that ShadowBuild can swap the model between checks. A model can belong to one
 * set, several sets or none.
 */
package com.welbera.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The per-model settings, matched against Build.MODEL.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Test
    public void matchFindsTheModelInEachSet() {
        // This model is in the Empty set only.
        ShadowBuild.setModel("ZTE Blade");
        assertTrue(Configuration.Match(ConfigType.Empty));
        assertFalse(Configuration.Match(ConfigType.Rubbish));

        ShadowBuild.setModel("T328d");
        assertFalse(Configuration.Match(ConfigType.Empty));
        assertTrue(Configuration.Match(ConfigType.Rubbish));

        // This model is in both sets.
        ShadowBuild.setModel("HTC One X");
        assertTrue(Configuration.Match(ConfigType.Empty));
        assertTrue(Configuration.Match(ConfigType.Rubbish));

        ShadowBuild.setModel("Pixel 8");
        assertFalse(Configuration.Match(ConfigType.Empty));
        assertFalse(Configuration.Match(ConfigType.Rubbish));
        assertFalse(Configuration.Match(ConfigType.PreRecord));
        // A model outside every set still gets comm rate 4.
        assertEquals(4, Configuration.GetCommRate());
    }
}
