/*
 * Checks which tuning entries MorphoAlgoParamDecision hands each capture path, first from the
 * bundled assets and then from JSON files written under the app's external files directory. Every
 * test calls parse() before any getter, so it reads a parse that has finished. The HDR test also
 * drives MorphoHdrChecker and passes the bracket it returns to getCaptureEvs.
 */
package com.galvetec.core.params;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvetec.core.drchecker.MorphoHdrChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The tuning choices the capture paths take from MorphoAlgoParamDecision. */
@RunWith(RobolectricTestRunner.class)
public class MorphoAlgoParamDecisionTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The shared instance rather than one per test, which is why every test runs parse() before
     * its first read.
     */
    private final MorphoAlgoParamDecision mDecision = MorphoAlgoParamDecision.instance();

    private void parse() {
        // The parse the application started must end first, or it can overwrite this one.
        mDecision.checkAlgoParamParserCondition();
        // Starts a parse for this context; the second check waits for it, so the getters below see
        // its result.
        mDecision.initialize(mContext);
        mDecision.checkAlgoParamParserCondition();
    }

    @Test
    public void bundledTuningGivesEachCameraTheParamsOfEveryCapturePath() {
        parse();
        // Each of the three camera ids must get an entry for every capture path at a preview ISO
        // of 100.
        for (String id : new String[]{"0", "1", "2"}) {
            assertTrue(mDecision.getIRMfnrParam(id, 100).captureNum > 0);
            assertTrue(mDecision.getIRFlashParam(id, 100).captureNum > 0);
            assertNotNull(mDecision.getImageRefinerParam(id, 100).engineParam);
            // The boolean picks the table: true reads the zoom one and false the high pixel one,
            // as the third test shows with deghost_deg 1 and 2.
            assertNotNull(mDecision.getSRParams(id, 100, true).engineParam);
            assertNotNull(mDecision.getSRParams(id, 100, false).engineParam);
            // A night capture must bracket at least two exposures.
            assertTrue(mDecision.getSuperNightParam(id, 100).captureEvs.length > 1);
            // The panorama entry is chosen by camera alone, with no ISO, and its distortion
            // correction list holds four values.
            assertEquals(4, mDecision.getPanoramaParam(id).distortion_correction_param.size());
        }
        // An unknown camera or a missing ISO leaves the capture to its defaults.
        assertNull(mDecision.getIRMfnrParam("7", 100));
        // A null ISO gives null just as an unknown camera does.
        assertNull(mDecision.getIRMfnrParam("0", null));
    }

    @Test
    public void hdrBracketsOnlyWhenTheCheckerFlagsARegion() {
        parse();
        MorphoHdrChecker checker = MorphoHdrChecker.instance();
        int[] measure = {120, 130, 140, 150};
        // An all-zero region flag array yields a single EV, so no bracket is taken.
        assertEquals(1, checker.measure(new int[]{0, 0, 0, 0}, measure, 100, "0").length);
        // Flagging one of the four regions yields several EVs, and getCaptureEvs gives back
        // exactly one capture EV for each.
        float[] bracket = checker.measure(new int[]{1, 0, 0, 0}, measure, 100, "0");
        assertTrue(bracket.length > 1);
        assertEquals(bracket.length, mDecision.getCaptureEvs(bracket).length);
        // The checker keeps the measure array it was last given, here the same one in all three
        // calls.
        assertArrayEquals(measure, checker.getOriginMeasureValue());
        // Three values are not a measurement.
        assertNull(checker.measure(new int[]{1, 0, 0}, measure, 100, "0"));
        // Camera 7 has no tuning, so even a flagged region falls back to one EV.
        assertEquals(1, checker.measure(new int[]{1, 0, 0, 0}, measure, 100, "7").length);
    }

    @Test
    public void tuningFileInExternalStorageReplacesTheAsset() throws IOException {
        // The files must be written before parse() runs for it to read them; the two mfnr bands
        // are at ISO 400 and 1600.
        writeTuning("morpho_mfnr_image_refiner.json", "{\"cameraItems\":{\"0\":{\"normals\":["
                + "{\"isoVal\":400,\"captureNum\":2,\"engineParam\":{}},"
                + "{\"isoVal\":1600,\"captureNum\":5,\"engineParam\":{}}]}}}");
        writeTuning("morpho_image_refiner.json", "{\"cameraItems\":{\"0\":{\"enableBrighterHdr\":1,"
                + "\"normals\":[{\"isoVal\":400,\"engineParam\":{}}]}}}");
        writeTuning("morpho_sr_zoom.json", "{\"cameraItems\":{\"0\":[{\"isoVal\":400,\"engineParam\":{\"deghost_deg\":1}}]}}");
        writeTuning("morpho_sr_high_pixel.json", "{\"cameraItems\":{\"0\":[{\"isoVal\":400,\"engineParam\":{\"deghost_deg\":2}}]}}");
        parse();

        // The first band whose isoVal is above the preview ISO, else the last band.
        assertEquals(2, mDecision.getIRMfnrParam("0", 100).captureNum);
        // At ISO 400 the 400 band is not above, so the 1600 band with captureNum 5 applies; at
        // 6400 no band is above, so the last one does.
        assertEquals(5, mDecision.getIRMfnrParam("0", 400).captureNum);
        assertEquals(5, mDecision.getIRMfnrParam("0", 6400).captureNum);
        // Camera 1 has entries in the bundled assets, yet it is null here, so the written file
        // replaces the asset's whole table rather than merging camera by camera.
        assertNull(mDecision.getIRMfnrParam("1", 100));
        // The camera's own switch overrides the item's.
        assertEquals(1, mDecision.getImageRefinerParam("0", 100).engineParam.enableBrighterHdr);
        // Zoom and high pixel read their own tables.
        assertEquals(1.0, mDecision.getSRParams("0", 100, true).engineParam.deghost_deg, 0);
        assertEquals(2.0, mDecision.getSRParams("0", 100, false).engineParam.deghost_deg, 0);
        // Files not overridden still come from the assets.
        assertNotNull(mDecision.getIRFlashParam("1", 100));
    }

    private void writeTuning(String name, String json) throws IOException {
        // The tuning folder sits under the root of the app's external files; mkdirs creates it
        // before the first write.
        File dir = new File(mContext.getExternalFilesDir(""), MorphoAlgoParamDecision.PARAM_TUNING_PATH);
        dir.mkdirs();
        // Files.write truncates an existing file of the same name, so each call sets the file's
        // whole content.
        Files.write(new File(dir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
