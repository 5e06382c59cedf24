import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Browser
 * This class is the application manager that 
 * invokes the main class to start the program.
 */
public class Browser extends MIDlet 
{
    public static Browser instance; // Reference to application manager
    static public boolean started;
    static public boolean ready;
    static public MainCanvas mainScreen;
    static public Display display; // Reference to display
    
    
    /**
     * Start.  Create the first screen, or just
     * resume if the application was paused.
     */
    public void startApp() 
    {  
    	instance = this;	
		display = Display.getDisplay(this);


        // After pauseApp() only the flag is cleared, and the existing main screen is kept.
        if (paused)
           paused = false;
        else 
        {
        	// started stays set until destroyApp(), so a repeated startApp() without a pause
        	// builds no second main screen.
        	if(started)
        		return;
        	started = true;
        	
        	
        	// First start: set up the shared state and
        	// show the main screen.
        	MainCanvas.measuredCanvas = MainCanvas.getCanvas();
        	// Runs after MainCanvas.measuredCanvas is set, since both values are read from it.
        	MainCanvas.screenWidth =  MainCanvas.measuredCanvas.getWidth();
        	MainCanvas.screenHeight = MainCanvas.measuredCanvas.getHeight();
        	
        	MainCanvas.recordWriter=new MainCanvas(0,0,0,0,0);
        	
        	mainScreen = new MainCanvas(MainCanvas.getCanvas());
        	mainScreen.show();
        }
    }
    
    
    /**
     * Destroy.  Marks the application as not started,
     * so the next startApp() builds the main screen again.
     */
    public void destroyApp(boolean unconditional) 
    {    
        started = false;
	}
    
    
    /**
     * Pause.  Remember that the application was paused.
     */
    public void pauseApp() 
    {
        paused = true;
    }
    
    /** Set while the application is paused; the next startApp() only resumes. */
    public boolean paused;
    
}
