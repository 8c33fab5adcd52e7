/*
 * Runs the game screen as the MIDlet: builds the screen once, shows and starts it on the first
 * launch, and passes the platform's pause, resume and destroy calls on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  
  public GameScreen game = null;

  public GameMIDlet() {
    game = new GameScreen(this);
  }

  public void startApp() {
    Displayable d = Display.getDisplay(this).getCurrent();
    // Nothing shown yet means the first startApp; later calls follow pauseApp and resume the game
    // instead.
    if(d == null) {
       Display.getDisplay(this).setCurrent(game);
       game.start();
    }
    else {
       Display.getDisplay(this).setCurrent(d);
       if(game != null) {
          game.resume();
       }
    }
  }

  public void pauseApp() {
    if(game != null) {
      game.pause();
    } 
  }

  public void destroyApp(boolean unconditional) {
    if(game != null) {
      game.stop();
    }
  }

  void exitGame () {
    destroyApp(false);
    notifyDestroyed();        
  }
}
