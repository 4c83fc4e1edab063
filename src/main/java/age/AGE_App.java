package age;

import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base application of the engine.
 * Provides a stack of state IDs (set, push, pop, rollback) and creates the canvas that runs the game loop.
 */
public abstract class AGE_App extends MIDlet {

    protected static GameScene scene; 
   
    protected static GameCanvas canvas;

    private static Random random; 	
    
    /**
     * Holds at most 32 states. stackTop indexes the current state and starts at 0.
     */
    private static int[] stack = new int[32]; 
    private static int stackTop; 
		
    /**
	 * Constructs an application, creates an engine instance and sets up canvas ref.
	 */
    public AGE_App() {
    	canvas = new GameCanvas(this); 
        scene = new GameScene(canvas);
        canvas.setScene(scene);
    
        // Randomize
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }
  
    protected abstract void onStart();

    protected abstract void onExit();


    //============================================

    protected void startApp() {
        canvas.resumeGame();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.requestExit();
    }

   
    protected abstract void onPause();

    protected abstract void onResume();

   
    protected abstract boolean onKey(int keyId);

    
    protected abstract void update(int deltaTime);

   
    protected abstract void render();

    protected abstract void onLoaded(ResourceLoader loader, int status);

    //============================================

    /**
     * Shortcut method for creating a MIDlet request to quit. 
     * An invocation will cause the MIDlet (application) to enter the destroyed state. 
     * This will not shutdown the VM but allow the MIDlet to release resources before termination.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Saves settings to a platform record store.
     * @param data Bytes to be saved in the record store.
     * @return save Status. True if bytes were saved to the store, false otherwise.
     */
    public static boolean savePrefs(byte[] data) {
        boolean result = false;
        RecordStore rms = null;
        try {
            rms =
                RecordStore.openRecordStore("prefs", true);
            // Record 1 is the only record used; the first save adds it.
            if (rms.getNumRecords() > 0)
                rms.setRecord(1, data, 0, data.length);
            else
                rms.addRecord(data, 0, data.length);
            result = true;
        } catch (Exception e) {}
        // Closing is done separately so that a failed close also reports false. If the open
        // failed, rms is null and the exception is caught here.
        try {
            rms.closeRecordStore();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Loads settings from a platform record store.
     * @return the saved record as an array of bytes, or null if there is none.
     */
    public static byte[] loadPrefs() {
        RecordStore rms = null;
        try {
            byte[] data = null;
            rms = RecordStore.openRecordStore("prefs", true);
            if (rms.getNumRecords() > 0)
                data = rms.getRecord(1);
            rms.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    //============================================

    protected abstract void onStateChange(int newState, int oldState);

    protected abstract void onStateExit(int state);

    //============================================

    /**
     * Method to lookup the state at the level of the stack given.
     */
    
    public int peekState(int depth) {
        // Depth 0 is the current state; a depth past the bottom returns -1.
        if (depth <= stackTop)
            return stack[stackTop - depth];
        else
            return -1;
    }
   
    /**
     * Shortcut method for navigating to a new state. This replaces the current state on top of the stack.
     * The onStateExit(oldState) method is called first, then onStateChange(id, oldState).
     *
     * @param id State ID to be forwarded to.
     */
    public void setState(int id) {
        int oldState = stack[stackTop];
        // The stack is written before the callbacks, so peekState(0) already returns id inside
        // them.
        stack[stackTop] = id;
        onStateExit(oldState);

        onStateChange(id, oldState);
    }
  
    /**
     * Shortcut method for navigating to a new state while keeping the current one on the stack.
     * Calls the onStateChange() method.
     * <p>
     * The new state can be referenced by issuing a peekState(0) method later on.
     * Once this new state is popped, the previous state on the stack becomes current again.
     * </p>
     * @param id State ID to be pushed on stack.
     * @see #peekState
     * @see #popState
     */
    public void pushState(int id) {
        int oldState = stack[stackTop];
        if (stackTop < 31)
            stack[++stackTop] = id;

        // The covered state gets no onStateExit, because it stays on the stack.
        onStateChange(id, oldState);
    }
  
    /**
     * Shortcut method for navigating to the state before the current state.
     * The current state is removed and onStateChange() is called with the state beneath it.
     */
    public void popState() {
        // The bottom state is never popped, and no callbacks run.
        if (stackTop > 0) {
            int oldState = stack[stackTop];
            int nextState = stack[--stackTop];

            onStateExit(oldState);
            onStateChange(nextState, oldState);
        }
    }
  
    /**
     * Shortcut method for navigating to a state further down in the stack.
     * States above it are removed, calling onStateExit() for each.
     * The onStateChange(newState, oldState) method is called at the end.
     *
     * @param id State ID to attempt rolling back to.
     */
    protected void rollbackTo(int id) {
        int oldState = stack[stackTop];
        // Each state above id is exited, top first; id itself receives no onStateExit.
        while ((stackTop >= 0) && (stack[stackTop] != id))
            onStateExit(stack[stackTop--]);

        // When id was not found, the stack is reset to hold only id.
        if (stackTop == -1) {
        	// The state was not found in the stack
            stackTop = 0;
            stack[stackTop] = id;

            System.out.println("Rolled Back to Non-Existant State");
        }
        // id is now on top of the stack

        onStateChange(id, oldState);
    }

    /**
	 * Access to random number generator. 
	 * @param max upper bound (exclusive) of the value to be generated.
	 */
    public int nextRandom(int max) {
        // The remainder lies in -(max-1)..max-1, so the result is 0..max-1. max must be positive,
        // since zero throws ArithmeticException.
        return Math.abs(random.nextInt() % max);
    }
}
