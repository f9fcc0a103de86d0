package digi.digichat;

public class Commander extends com.lanvitec.digichat.commander.Commander {
	
	public static void main(String[] args) {
		// Startup runs the parent class's static main with the same arguments.
		com.lanvitec.digichat.commander.Commander.main(args);
	    }

	    /**
	     * Arguments pass straight to the parent constructor; no state is added.
	     */
	    public Commander(String[] args) {
		super(args);
	    }

}
