package appserver;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;

/**
 * STAND-IN for the application server's BootstrapContext, which cannot be had here: its
 * WorkManager runs each Work on a thread of its own (scheduleWork returns at once, startWork once
 * the work has started, doWork once it has ended), and createTimer gives a daemon java.util.Timer.
 * There is no XATerminator. Used by the tests and the example only.
 */
public class BootstrapContextImpl implements BootstrapContext, WorkManager
{
    public WorkManager getWorkManager()
    {
        return this;
    }

    public XATerminator getXATerminator()
    {
        return null;
    }

    public Timer createTimer()
    {
        return new Timer("BootstrapContext timer", true);
    }

    public void doWork(Work work) throws WorkException
    {
        run(work, null, DONE);
    }

    public void doWork(Work work, long timeout, ExecutionContext ctx, WorkListener l)
        throws WorkException
    {
        run(work, l, DONE);
    }

    public long startWork(Work work) throws WorkException
    {
        return run(work, null, STARTED);
    }

    public long startWork(Work work, long timeout, ExecutionContext ctx, WorkListener l)
        throws WorkException
    {
        return run(work, l, STARTED);
    }

    public void scheduleWork(Work work) throws WorkException
    {
        run(work, null, ACCEPTED);
    }

    public void scheduleWork(Work work, long timeout, ExecutionContext ctx, WorkListener l)
        throws WorkException
    {
        run(work, l, ACCEPTED);
    }

    /**
     * Starts the work's thread, tells the listener, and waits until the work has reached waitFor.
     * Returns the milliseconds from acceptance to start (0 when not waited for).
     */
    private long run(final Work work, final WorkListener l, int waitFor) throws WorkException
    {
        final long accepted = System.currentTimeMillis();
        final long[] started = new long[1];
        final CountDownLatch startLatch = new CountDownLatch(1);
        if (l != null) l.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                started[0] = System.currentTimeMillis() - accepted;
                if (l != null) l.workStarted(new WorkEvent(BootstrapContextImpl.this, WorkEvent.WORK_STARTED, work, null));
                startLatch.countDown();
                try {
                    work.run();
                }
                finally {
                    if (l != null) l.workCompleted(new WorkEvent(BootstrapContextImpl.this, WorkEvent.WORK_COMPLETED, work, null));
                }
            }
        }, "Work-" + work);
        t.start();
        try {
            if (waitFor == STARTED) startLatch.await();
            if (waitFor == DONE) t.join();
        }
        catch (InterruptedException ie) {
            throw new WorkException(ie);
        }
        return waitFor == ACCEPTED ? 0L : started[0];
    }

    private static final int ACCEPTED = 0;
    private static final int STARTED = 1;
    private static final int DONE = 2;
}
