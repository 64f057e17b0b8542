// Stand-in for the platform class kd.bos.schedule.api.JobType: kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME
}
