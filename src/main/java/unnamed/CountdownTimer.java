package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miridor.analogretro.camera.ActivityCameraNew;
import com.miridor.analogretro.commonview.CircleProgressBar;
import com.miridor.analogretro.commonview.EnumState;

/**
 * The camera's self-timer. It counts the delay's seconds on the main thread: each second starts
 * with onCountdownStep, each twentieth of a second sends message 1 to the screen's handler (one
 * step of the ring, which has CircleProgressBar.STEPS_PER_TURN steps), and at zero the photo is
 * taken through the screen's takePhoto(). It can be paused and resumed; a delay set to none while
 * it counts cancels the count and sends message 0.
 */
public class CountdownTimer {

    public interface Callback {
        void onCountdownStep();
    }

    private static final long STEP_MS = 1000 / CircleProgressBar.STEPS_PER_TURN;

    private final Context context;
    private final Handler screenHandler;
    private final Callback callback;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private EnumState.TimeState timeState;
    private int stepsLeft;
    private boolean counting = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            stepsLeft--;
            screenHandler.sendEmptyMessage(1);
            if (stepsLeft <= 0) {
                counting = false;
                takePhoto();
                return;
            }
            if (stepsLeft % CircleProgressBar.STEPS_PER_TURN == 0) {
                callback.onCountdownStep();
            }
            ticker.postDelayed(this, STEP_MS);
        }
    };

    public CountdownTimer(Context context, EnumState.TimeState timeState, Handler handler, Callback callback) {
        this.context = context;
        this.screenHandler = handler;
        this.callback = callback;
        setTimeState(timeState);
    }

    /** Counts the whole delay from its start; a delay of none takes the photo at once. */
    public void start() {
        stepsLeft = seconds(timeState) * CircleProgressBar.STEPS_PER_TURN;
        ticker.removeCallbacks(tick);
        if (stepsLeft <= 0) {
            takePhoto();
            return;
        }
        counting = true;
        callback.onCountdownStep();
        ticker.postDelayed(tick, STEP_MS);
    }

    public boolean isCounting() {
        return counting;
    }

    /** Pauses the count where it is. */
    public void stopCounting() {
        counting = false;
        ticker.removeCallbacks(tick);
    }

    /** Goes on from where the count was paused. */
    public void resumeCounting() {
        if (!counting && stepsLeft > 0) {
            counting = true;
            ticker.postDelayed(tick, STEP_MS);
        }
    }

    /**
     * The delay for the next start. Set to none while a count is under way (running or paused),
     * it cancels that count and sends message 0.
     */
    public void setTimeState(EnumState.TimeState state) {
        timeState = state;
        if (state == EnumState.TimeState.TIME_NONE && stepsLeft > 0) {
            stopCounting();
            stepsLeft = 0;
            screenHandler.sendEmptyMessage(0);
        }
    }

    private void takePhoto() {
        if (context instanceof ActivityCameraNew) {
            ((ActivityCameraNew) context).takePhoto();
        }
    }

    private static int seconds(EnumState.TimeState state) {
        switch (state) {
            case TIME_1:
                return 1;
            case TIME_2:
                return 2;
            case TIME_3:
                return 3;
            case TIME_5:
                return 5;
            default:
                return 0;
        }
    }
}
