/*
 * Base MIDlet for a game: subclasses supply painting, key handling, actions, per-step logic and
 * game start, and share the static app and canvas fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

abstract class GameMidlet extends MIDlet {
	static protected GameMidlet app;
	static protected GameCanvas canvas;
	
	abstract void paint(Graphics g);
	
	abstract void keyPressed(int code);
	
	abstract void keyReleased(int code);
	
	abstract void handleAction(int action);
	
	abstract void updateLogic();
	
	abstract void startGame();
}
