/*
 * Wraps the owner's saveGame call in a TimerTask, so a Timer can run the save later on the timer's
 * thread.
 */
import java.util.TimerTask;

public class SaveTask extends TimerTask {

    private final GameScreen owner;
    public boolean fresh;
    public boolean settingsOnly;

    /**
     * Creates a new instance of SaveTask
     */
    public SaveTask(GameScreen owner, boolean fresh, boolean settingsOnly) {
        this.owner = owner;
        this.fresh = fresh;
        this.settingsOnly = settingsOnly;
    }

    public final void run() {
        System.out.println("inside timer save ");
        // The public flags are read when the timer fires, so changes made after scheduling still
        // apply.
        owner.saveGame(fresh, settingsOnly);
    }
}
