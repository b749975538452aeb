/*
 * Runs on the looper of SmileStateMachine's Handler and fires each queued trigger on the inner
 * stateless4j machine, so no failure escapes the Handler. A failed fire falls back to
 * PRESSED_BACK, and if that hits a missing machine it is rebuilt first.
 */
package unnamed;

import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MessageHandler implements Handler.Callback {

    final SmileStateMachine stateMachine;

    MessageHandler(SmileStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what is a TriggerMessage ordinal set by SmileStateMachine; an out-of-range value
        // throws here, outside the try.
        TriggerMessage type = TriggerMessage.values()[msg.what];
        // lastTrigger and lastTriggerArg are the latest queued values, which may belong to a later
        // message than this one.
        Log.d("SmileStateMachine", String.format("Got a message type %s at state %s with trigger %s (arg1: %s)", type.name(), stateMachine.getState(), stateMachine.lastTrigger.name(), stateMachine.lastTriggerArg));
        try {

            switch (type) {
                case FIRE:
                    stateMachine.stateMachine.fire((SmileTrigger) msg.obj);
                    break;
                case FIRE_ONE_PARAM:
                    TriggerWithParameters1<String, SmileState, SmileTrigger> trigger = (TriggerWithParameters1<String, SmileState, SmileTrigger>)msg.obj;
                    // The argument is read now, not when the message was posted.
                    stateMachine.stateMachine.fire(trigger, stateMachine.lastTriggerArg);
                    break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            Log.d("SmileStateMachine", "As there is some problem to state machine state, attempt to fire PRESSED_BACK trigger to attempt to automatically recover operation.");
            /* Attempt to avoid state machine crash and fire back trigger without any payload that hopefully will work. */
            try {
                stateMachine.stateMachine.fire(SmileTrigger.PRESSED_BACK);
            }  catch (NullPointerException npe) {
                npe.printStackTrace();
                Log.d("SmileStateMachine", "Still problem.  Recovery self state machine.");
                stateMachine.restartCurrentState();
                try {
                    stateMachine.stateMachine.fire(SmileTrigger.PRESSED_BACK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }
}
