// Stand-in for the platform class kd.bos.schedule.executor.JobClient: keeps every dispatched JobInfo (read with the
// stand-in-only getDispatchedJobs) and runs its task class at once when that class is on the classpath; as on the
// scheduler, a failure of the task is logged and not passed to the dispatcher.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final Log logger = LogFactory.getLog(JobClient.class);
    private static final List<JobInfo> DISPATCHED = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong LAST_TASK_ID = new AtomicLong();

    public static String dispatch(JobInfo jobInfo) {
        DISPATCHED.add(jobInfo);
        String taskId = String.valueOf(LAST_TASK_ID.incrementAndGet());
        Class<?> taskClass;
        try {
            taskClass = Class.forName(jobInfo.getTaskClassname());
        } catch (ClassNotFoundException | RuntimeException e) {
            logger.info("JobClient: no task class {} for job {}", jobInfo.getTaskClassname(), jobInfo.getName());
            return taskId;
        }
        try {
            AbstractTask task = (AbstractTask) taskClass.newInstance();
            task.taskId = taskId;
            task.execute(RequestContext.get(),
                    jobInfo.getParams() == null ? new HashMap<>() : new HashMap<>(jobInfo.getParams()));
        } catch (Exception e) {
            logger.error("JobClient: job " + jobInfo.getName() + " failed", e);
        }
        return taskId;
    }

    /** Stand-in only: the jobs dispatched so far, in order. */
    public static List<JobInfo> getDispatchedJobs() {
        return new ArrayList<>(DISPATCHED);
    }
}
