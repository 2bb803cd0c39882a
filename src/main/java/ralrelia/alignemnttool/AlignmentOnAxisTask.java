/*
 * Runs the minimum search for one axis on its own background HandlerThread, as a state machine
 * driven by incoming samples and a one-second inactivity timeout. The caller calls start with a
 * first minimum, then feeds readings through updateNewSample, which posts them to the worker's
 * handler, where all state changes happen. Each reading is routed by currentStep: climb steps
 * track the lowest reading and a kept minimum until a reading rises 5 (or 3) above the minimum,
 * and descent steps wait for a reading within 1 of the kept minimum. Progress goes back to the
 * caller's handler as step-done, phase-done, current-minimum or reset-all messages, and reset
 * stops the thread.
 */
package ralrelia.alignemnttool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Handle sampling flow for one axis
 */
public class AlignmentOnAxisTask extends HandlerThread
{
    /**
     * Codes sent to the caller's handler: phase-done carries lastKeptMin in arg1 and 1 for success
     * in arg2, current-min carries the new minimum in arg1, and the other two carry no arguments.
     */
    public static final int CALLER_CALLBACK_PHASE_DONE = 20;
    public static final int CALLER_CALLBACK_RESET_ALL = 22;
    public static final int CALLER_CALLBACK_CURRENT_MIN_VAL = 24;
    public static final int CALLER_CALLBACK_STEP_DONE = 25;


    /**
     * Each sample re-arms the timeout, so it fires only after a full second with no sample.
     */
    private static final long TIMEOUT_MILLIS = 1000;

    /**
     * Step 1 is the first 5-above climb. On success the steps run 1, 3, 2, 4, 5, 10; the T1 and T2
     * pairs run the same checks and differ only in where they lead next.
     */
    private static final int START_STEP = 1;
    private static final int STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T1 = 1;
    private static final int STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T2 = 2;
    private static final int STEP_TILL_LOW_FROM_GENERAL_1_T1 = 3;
    private static final int STEP_TILL_LOW_FROM_GENERAL_1_T2 = 4;
    private static final int STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_3 = 5;
    private static final int STEP_DONE = 10;

    /**
     * Set by the constructor and by reset; samples handled in this step are only logged as errors.
     */
    private static final int STEP_UNKNOWN = 0;


    private static final String TAG = AlignmentOnAxisTask.class.getSimpleName();
    private static final int WHAT_UPDATE_SAMPLE = 11;
    private static final int WHAT_TIMEOUT_REACHED = 12;

    private int currentStep;

    /**
     * Created on the worker's looper in onLooperPrepared, so it is null until the thread is
     * running and samples sent before then are dropped.
     */
    private Handler selfHandler;
    /**
     * Weak so this task does not keep the caller's handler alive; every notify checks for null and
     * skips the message if it was collected.
     */
    private WeakReference<Handler> callerHandlerWR;
    /**
     * Lowest reading of the current climb step, with 0 meaning none yet, so a reading of 0 counts
     * as unset.
     */
    private int currentMin;
    /**
     * Latest climb reading at least 2 below anchorForKeptMin, 0 when none; descent steps finish
     * once a reading is within 1 of it.
     */
    private int lastKeptMin;
    /**
     * First reading of the current climb step, or firstMin after start; lastKeptMin is measured
     * against it.
     */
    private int anchorForKeptMin;
    /**
     * Once above 0, any further failed climb or any timeout asks the caller to reset everything;
     * only start and notifyPhaseDone set it back to 0.
     */
    private int retryUpdateMinCounter;


    public AlignmentOnAxisTask(String axisName, Handler caller)
    {
        // The thread name is the class name plus the axis, for example AlignmentOnAxisTask_X for
        // axis "X", which tells per-axis threads apart in logs.
        super(String.format("%s_%s", TAG, axisName), Process.THREAD_PRIORITY_BACKGROUND);
        callerHandlerWR = new WeakReference<>(caller);
        selfHandler = null;

        currentStep = STEP_UNKNOWN;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        selfHandler = new Handler(getLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                if (WHAT_UPDATE_SAMPLE == msg.what)
                {
                    int newSample = msg.arg1;
                    Log.d(TAG, String.format("Handling update sample with new sample: %d for step:%d",
                            newSample, currentStep));
                    // STEP_DONE shares the descent check, so after the last step readings keep
                    // being compared with lastKeptMin, and each one within 1 of it reports
                    // phase-done again.
                    switch (currentStep)
                    {
                        case STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T1:
                        case STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T2:
                            handleNewSampleUpdateMinAndStopHigh5(newSample);
                            break;

                        case STEP_TILL_LOW_FROM_GENERAL_1_T1:
                        case STEP_TILL_LOW_FROM_GENERAL_1_T2:
                        case STEP_DONE:
                            handleNewSampleStopLow1(newSample);
                            break;

                        case STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_3:
                            handleNewSampleUpdateMinAndStopHigh3(newSample);
                            break;

                        default:
                            Log.e(TAG, "Asked to handle sample for unknown step: " + currentStep);
                            break;
                    }
                }
                else if (WHAT_TIMEOUT_REACHED == msg.what)
                {
                    // Once this phase has used its retry, a timeout in any step asks for a full
                    // reset instead of retrying.
                    if (retryUpdateMinCounter > 0)
                    {
                        notifyRestartNeeded();
                    }
                    else
                    {
                        switch (currentStep)
                        {
                            case STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T1:
                            case STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T2:
                            {
                                Log.d(TAG, "Got timeout on stop on 5 higher than minimum, should stop now");
                                selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
                                // Clearing the kept minimum makes handleStopAfterHigh5Stage treat
                                // the climb as failed, so it repeats the step with a fresh anchor
                                // instead of moving on.
                                lastKeptMin = 0; // anchor is not updated, need retry
                                handleStopAfterHigh5Stage();
                                break;
                            }

                            case STEP_TILL_LOW_FROM_GENERAL_1_T1:
                            {
                                Log.d(TAG, "Got timeout on stop on lower than general minimum after high 5, should stop now");
                                selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
                                retryUpdateMinCounter++;
                                // A descent that times out goes back to the climb that led to it,
                                // using up this phase's one retry.
                                currentStep = STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T1;
                                notifyStepDone();
                                break;
                            }

                            case STEP_TILL_LOW_FROM_GENERAL_1_T2:
                            {
                                Log.d(TAG, "Got timeout on stop on lower than general minimum after high 5 other axis, should stop now");
                                selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
                                retryUpdateMinCounter++;
                                currentStep = STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T2;
                                notifyStepDone();
                                break;
                            }

                            // The same fallback for the finished state: go back to the 3-above
                            // climb.
                            case STEP_DONE:
                            {
                                Log.d(TAG, "Got timeout on stop on lower than general minimum after high 3, should stop now");
                                selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
                                retryUpdateMinCounter++;
                                currentStep = STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_3;
                                notifyStepDone();
                                break;
                            }


                            // Covers the 3-above climb and STEP_UNKNOWN; nothing re-arms the
                            // timeout here, so the next one is set only by the next sample.
                            default:
                                Log.d(TAG, "Do nothing for timeout on stage: " + currentStep);
                                break;
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "Got unknown message");
                }
            }
        };
        // Arms the first timeout, so a first step that gets no sample within a second is handled
        // as a stalled climb.
        selfHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT_REACHED, TIMEOUT_MILLIS);
    }

    /**
     * With currentMin 40, a reading of 45 or more ends the climb; 44 goes to updateMin and leaves
     * the minimum at 40.
     */
    private void handleNewSampleUpdateMinAndStopHigh5(int newSample)
    {
        restartTimeout();
        // After start the anchor is already firstMin; after a climb is reset it is taken from the
        // first new reading.
        if (0 == anchorForKeptMin)
        {
            anchorForKeptMin = newSample;
        }

        // A currentMin of 0 means no minimum yet, so the first reading of a reset climb can never
        // end it.
        if ((0 != currentMin) && (newSample >= currentMin + 5))
        {
            selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
            Log.d(TAG, String.format("We got 5 over min, general min is:%d, new sample is:%d, stop!",
                    currentMin, newSample));
            handleStopAfterHigh5Stage();
        }
        else
        {
            Log.d(TAG, String.format("General min %d is much lower then new sample %d, continue",
                    currentMin, newSample));
            updateMin(newSample, 2);
        }
    }

    /**
     * With a kept minimum the climb moves to its descent (T1 to the T1 descent, any other step to
     * T2) and clears anchor and minimum; without one it asks for a reset if a retry was used, or
     * else repeats the same step with cleared anchor and minimum.
     */
    private void handleStopAfterHigh5Stage()
    {
        boolean generalKeptMinIsUpdated = (lastKeptMin > 0);
        if (generalKeptMinIsUpdated)
        {
            if (STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T1 == currentStep)
            {
                currentStep = STEP_TILL_LOW_FROM_GENERAL_1_T1;
            }
            else
            {
                currentStep = STEP_TILL_LOW_FROM_GENERAL_1_T2;
            }
            anchorForKeptMin = 0;
            currentMin = 0;
            notifyStepDone();
        }
        else if (retryUpdateMinCounter > 0)
        {
            notifyRestartNeeded();
        }
        else
        {
            // Should repeat current stage
            Log.d(TAG, "Should repeat current stage so change nothing");
            retryUpdateMinCounter++;
            anchorForKeptMin = 0;
            currentMin = 0;
            notifyStepDone();
        }
    }

    /**
     * Removing before re-posting keeps at most one timeout pending.
     */
    private void restartTimeout()
    {
        Log.d(TAG, "Resetting timeout due to new sample in reasonable time");
        selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
        selfHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT_REACHED, TIMEOUT_MILLIS);
    }

    /**
     * With anchor 50 and delta 2, a reading of 48 sets lastKeptMin to 48 and 49 leaves it; the
     * kept value follows the latest such reading, not the lowest. currentMin only falls, and each
     * new low is sent to the caller.
     */
    private void updateMin(int newSample, int keptMinDelta)
    {
        if (newSample <= (anchorForKeptMin - keptMinDelta))
        {
            Log.d(TAG, "Updating kept min to: " + newSample);
            lastKeptMin = newSample;
        }

        if ((0 == currentMin) || (newSample < currentMin))
        {
            Log.d(TAG, "Updating min to : " + newSample);
            currentMin = newSample;
            Handler caller = callerHandlerWR.get();
            if ((null != caller))
            {
                caller.sendMessage(caller.obtainMessage(
                        CALLER_CALLBACK_CURRENT_MIN_VAL, currentMin, 0));
            }
        }

    }

    /**
     * With lastKeptMin 48, a reading of 49 or lower finishes the descent; 50 keeps waiting, with
     * the timeout re-armed.
     */
    private void handleNewSampleStopLow1(int newSample)
    {
        restartTimeout();
        if (newSample <= lastKeptMin + 1)
        {
            selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
            Log.d(TAG, String.format("New sample %d is less than kept %d so we are all done",
                    newSample, lastKeptMin));


            // The T1 descent leads to the T2 climb, the T2 descent to the 3-above climb, and
            // STEP_DONE stays as it is.
            if (STEP_TILL_LOW_FROM_GENERAL_1_T1 == currentStep)
            {
                currentStep = STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_5_T2;
            }
            else if (STEP_DONE != currentStep)
            {
                currentStep = STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_3;
            }

            // These resets come before notifyPhaseDone, so phase-done carries 0 in arg1 after the
            // first two descents and the kept minimum only from STEP_DONE.
            if (STEP_DONE != currentStep)
            {
                currentMin = 0;
                lastKeptMin = 0;
            }

            anchorForKeptMin = 0;
            notifyPhaseDone(true);
        }
        else
        {
            //do  nothing keep going more accurate
            Log.d(TAG, "Should continue update parameters, still not less than " + lastKeptMin);
        }
    }

    /**
     * Tracks like the 5-above climb, but a stop with a kept minimum moves to STEP_DONE, and
     * without one it either repeats this step once or asks for a reset.
     */
    private void handleNewSampleUpdateMinAndStopHigh3(int newSample)
    {
        restartTimeout();
        if (0 == anchorForKeptMin)
        {
            anchorForKeptMin = newSample;
        }
        if ((0 != currentMin) && (newSample >= currentMin + 3))
        {
            selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
            Log.d(TAG, String.format("We got 3 over min, general min is:%d, new sample is:%d, stop!",
                    currentMin, newSample));

            boolean generalKeptMinIsUpdated = (lastKeptMin > 0);
            if (generalKeptMinIsUpdated)
            {
                currentStep = STEP_DONE;
                currentMin = 0;
                anchorForKeptMin = 0;
                notifyStepDone();
            }
            else
            {
                if (retryUpdateMinCounter > 0)
                {
                    notifyRestartNeeded();
                }
                else
                {
                    // Should repeat current stage
                    retryUpdateMinCounter++;
                    currentStep = STEP_UPDATE_MIN_TILL_HIGH_FROM_LOCAL_3;
                    currentMin = 0;
                    anchorForKeptMin = 0;
                    notifyStepDone();
                }
            }
        }
        else
        {
            Log.d(TAG, String.format("General min %d is much lower then new sample %d, continue",
                    currentMin, newSample));
            updateMin(newSample, 2);
        }

    }
    /**
     * Only messages the caller; currentStep and the tracked values stay as they are.
     */
    private void notifyRestartNeeded()
    {
        Log.d(TAG, "Second time we retry finding min for axis!");
        Handler caller = callerHandlerWR.get();
        if (null != caller)
        {
            Log.d(TAG, "Notify need to reset process");
            caller.sendEmptyMessage(CALLER_CALLBACK_RESET_ALL);
        }
    }

    /**
     * Clears the timeout, so the task then waits without limit until the next sample re-arms it.
     */
    private void notifyStepDone()
    {
        selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
        Handler caller = callerHandlerWR.get();
        if (null != caller)
        {
            Log.d(TAG, "Notify current step is done");
            caller.sendEmptyMessage(CALLER_CALLBACK_STEP_DONE);
        }
        else
        {
            Log.e(TAG, "No caller handler to notify");
        }
    }

    /**
     * Clearing the retry counter gives each phase one retry of its own.
     */
    private void notifyPhaseDone(boolean isSuccess)
    {
        selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
        retryUpdateMinCounter = 0;
        Handler caller = callerHandlerWR.get();
        if (null != caller)
        {
            Log.d(TAG, "Notify process is done with status: " + (isSuccess?"OK":"Not OK"));
            caller.sendMessage(caller.obtainMessage(
                    CALLER_CALLBACK_PHASE_DONE, lastKeptMin, (isSuccess ? 1 : 0)));
        }
        else
        {
            Log.e(TAG, "No caller handler to notify");
        }
    }

    /**
     * Fields are set before super.start so the worker thread sees them; a thread can be started
     * only once, so after reset a new task is needed.
     */
    public void start(int firstMin)
    {
        currentMin = firstMin;
        lastKeptMin = 0;
        anchorForKeptMin = firstMin;
        retryUpdateMinCounter = 0;
        currentStep = START_STEP;
        super.start();
    }

    /**
     * May be called from any thread; the reading is posted to the worker and handled there in
     * order.
     */
    public void updateNewSample(int newSample)
    {
        if (null != selfHandler)
        {
            selfHandler.sendMessage(selfHandler.obtainMessage(WHAT_UPDATE_SAMPLE, newSample, 0));
        }
        else
        {
            Log.w(TAG, "Cannot update new sample, no valid handler");
        }
    }
    /**
     * quit discards messages still queued, so samples not yet handled are lost.
     */
    public void reset()
    {
        Log.d(TAG, "Asked for a reset");
        if (null != selfHandler)
        {
            selfHandler.removeMessages(WHAT_TIMEOUT_REACHED);
        }
        currentStep = STEP_UNKNOWN;
        quit();
    }
}
