/*
 * MIDlet that builds the Game when constructed, resumes it on start, pauses it before reporting
 * paused, and stops its sounds before reporting destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GloftSHKP extends MIDlet{
     static GloftSHKP instance;
     static Game engine;
    
	public GloftSHKP() {
		instance = this;
		engine = new Game();
	}

	public void startApp() {
		if(engine != null) {
			engine.resumeGame();
		}
	}

	public void pauseApp() {
		if(engine != null) {
			Game.pauseGame();
		}
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		if(engine != null) {
			Game.stopAllSounds();
		}
		notifyDestroyed();
	}
	
	

}
