import org.microemu.app.Headless;

/** Starts the proxy stand-in and then Browser in MicroEmulator, once for all tests. */
final class Emulator
{
    static final String JAD = "src/test/test.jad";
    private static boolean started;

    static synchronized void start() throws Exception
    {
        if (started)
        {
            return;
        }
        started = true;
        ProxyStandIn.main(new String[] {JAD});
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Browser", "--propertiesjad", JAD});
        // Polls every 50 ms for up to 20 seconds. On timeout it returns anyway, and the tests'
        // assertions then report the unfinished load.
        long end = System.currentTimeMillis() + 20000;
        while ((Browser.mainScreen == null || !Browser.mainScreen.loaded) && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
    }
}
