package app.life;

import com.tortanor.gameoflife.GameView;

/**
 * When run, copies savedPainting into painting, which GameLoop reads each frame.
 */
public class FlagSyncTask implements Runnable {
    public final GameView gameView;
    public FlagSyncTask(GameView gameView) {
        this.gameView = gameView;
    }

    @Override
    public void run() {
        gameView.painting = gameView.savedPainting;
    }
}
