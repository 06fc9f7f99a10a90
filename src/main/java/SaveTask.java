import java.util.TimerTask;

public class SaveTask extends TimerTask {

    private final GameScreen owner;
    public boolean keepBackup;
    public boolean flush;

    /**
     * Creates a new instance of SaveTask
     */
    public SaveTask(GameScreen owner, boolean bkp, boolean flush) {
        this.owner = owner;
        this.keepBackup = bkp;
        this.flush = flush;
    }

    public final void run() {
        System.out.println("inside timer save ");
        // Runs on the Timer thread; flags are read when the task fires, not when scheduled.
        owner.saveGame(keepBackup, flush);
    }
}
