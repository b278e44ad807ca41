package org.test.flashtest.util;

/**
 * A stoppable CommonTask that reports no progress: only its parameters and result are typed.
 * finished is raised when the task is over, by its own end or by stopTask, so the long steps that
 * are handed it (media store queries) stop with it.
 */
public abstract class CommonTask3<Params, Result> extends CommonTask2<Params, Void, Result> {

    @Override
    public void stopTask() {
        super.stopTask();
        finished.set(true);
    }
}
