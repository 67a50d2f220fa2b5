package app.life;

import com.tortanor.gameoflife.GameView;

/**
 * When run, copies wrapEdges into holderReady, which GameLoop reads each frame.
 */
public class FlagSyncTask implements Runnable {
    public final GameView gameView;
    public FlagSyncTask(GameView gameView) {
        this.gameView = gameView;
    }

    @Override
    public void run() {
        gameView.holderReady = gameView.wrapEdges;
    }
}
