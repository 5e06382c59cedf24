/*
 * Runs Browser once in a headless emulator and checks what startup leaves behind, then the
 * branches DeviceDetector.detectDevice takes for several platform strings. The second test calls
 * detectOn once per platform, and detectOn clears the detector's fields before each run, so one
 * platform's result cannot carry over into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Emulator.start();
    }

    @Test
    public void startShowsMainScreenWithStartPageAndDetectedProfile()
    {
        MainCanvas screen = Browser.mainScreen;
        assertSame(screen, Browser.display.getCurrent());
        assertSame(screen, AppGlobals.requestView);
        assertEquals("TestPhone/2.0", AppGlobals.userAgent);
        assertSame(MainCanvas.measuredCanvas, AppGlobals.canvas);
        assertTrue(AppGlobals.availableMemory > 0);
        assertEquals("200 OK", screen.status);
        assertNull(screen.error);
        // The newline comes from setProgress code 25, which ends the line after a block element
        // such as p. The page text is passed as the failure message.
        assertTrue(screen.page.toString(), screen.page.toString().indexOf("It works\n") >= 0);
        // These accented letters are two-byte UTF-8 sequences, so this passes only if decode, with
        // the tail kept between body chunks, rebuilds them.
        assertTrue(screen.page.toString().indexOf("Grüße, naïve café.") >= 0);
        assertEquals("Loading\u2026", screen.loadingText);
    }

    private static void detectOn(String platform)
    {
        String before = System.getProperty("microedition.platform");
        System.setProperty("microedition.platform", platform);
        // Resetting these fields first means each assertion below sees what this detection set,
        // not a value left by the previous platform.
        DeviceDetector.nokia6630Flag = false;
        DeviceDetector.useLegacyDrawing = false;
        DeviceDetector.advancedMediaFlag = false;
        DeviceDetector.probeCapacity = 384;
        DeviceDetector.keyLetters = DeviceDetector.keyDigits = null;
        AppGlobals.primarySizeHint = 0;
        AppGlobals.secondarySizeHint = 0;
        try
        {
            DeviceDetector.detectDevice();
        }
        finally
        {
            // The property is restored, or cleared if it was unset, so the swapped platform does
            // not reach later tests.
            if (before == null)
            {
                System.clearProperty("microedition.platform");
            }
            else
            {
                System.setProperty("microedition.platform", before);
            }
        }
    }

    @Test
    public void detectDeviceSetsTheBranchesOfEachPlatform()
    {
        // Key lookups pair keyLetters with keyDigits by position.
        detectOn("NokiaE90-1/07.24.0.3");
        assertTrue(DeviceDetector.keypadMapped);
        assertEquals(DeviceDetector.keyDigits.length(), DeviceDetector.keyLetters.length());

        // The default device is 176 pixels wide.
        detectOn("Nokia6630/5.03.08");
        assertTrue(DeviceDetector.nokia6630Flag);
        assertEquals(17, AppGlobals.primarySizeHint);
        assertEquals(150, DeviceDetector.probeCapacity);
        assertFalse(DeviceDetector.useLegacyDrawing);

        detectOn("SonyEricssonP1i/R100");
        assertTrue(DeviceDetector.useLegacyDrawing);
        assertTrue(DeviceDetector.advancedMediaFlag);
        assertEquals(-22, AppGlobals.primarySizeHint);
        assertEquals(22, AppGlobals.secondarySizeHint);
        assertFalse(DeviceDetector.nokia6630Flag);

        detectOn("ExampleOS/1.0");
        assertFalse(DeviceDetector.useLegacyDrawing);
        assertFalse(DeviceDetector.nokia6630Flag);
        assertEquals(0, AppGlobals.primarySizeHint);
        assertEquals(384, DeviceDetector.probeCapacity);
        // Every platform ends in the same family, keypad and buffer limit.
        assertEquals(12, DeviceDetector.deviceType);
        assertEquals(14, AppGlobals.keypadLayout);
        assertEquals(255, DeviceDetector.bufferLimit);
    }
}
