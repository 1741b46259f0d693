package com.tormetia.aem.data.model;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * used to store and retrieve information about the next scheduled action of the service
 * ie return alarm time for the next heartbeat
 */
public class Schedule implements Serializable {

	static final long serialVersionUID = 1L;
	static final String TAG = "Schedule";

	/**
	 * 5 min × 60 s × 1000 ms = 300000.
	 */
	public static final long FIVE_MINS_MILLIS = 300000;

	public static final long FIFTEEN_MINS_MILLIS = 900000;

	public static final long ONE_HOUR_MILLIS = 3600000;

	/**
	 * 24 × 3600000 = 86400000.
	 */
	public static final long ONE_DAY_MILLIS = 86400000;


	// the timestamp for the
	// last time the service collected data, values in millis
	private long lastLogTime;
	private long lastlogsPushTime;
	private long lastStatsPushTime;
	private long lastHeartBeatTime;
	private long lastComplianceTime;
	private long id;

	/**
	 * Set only on the shared instance; Schedule objects built by ScheduleDataAccess have no
	 * context.
	 */
	private Context context;

	/**
	 * Loaded lazily under lock, so concurrent callers share one object.
	 */
	private static Schedule instance;
	private static final Object lock = new Object();

	// returns last saved schedule object
	public static Schedule getInstance(Context context) {

		synchronized (lock)
		{

			if(instance == null) {
				try {
					ScheduleDataAccess provider = new ScheduleDataAccess(context);
					provider.open();

					List<Schedule> scheduleList = provider.findAll();

					//if we have objects from the db store the details in the schedule object
					if(scheduleList.size() > 0) {

						// Takes the first row; save keeps that one row up to date.
						instance = scheduleList.get(0);

					} else {
						//if the db was empty, create a new default object schedule object
						instance = new Schedule();
					}

					instance.context = context;
					provider.close();

				} catch (Exception e) {
					// If loading fails before instance is assigned, null is returned and the next
					// call tries again.
					android.util.Log.e(TAG,e.getLocalizedMessage(), e );
				}

			}

			return instance;
		}

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getLastHeartBeatTime() {
		return lastHeartBeatTime;
	}

	public void setLastHeartBeatTime(long lastHeartBeatTime) {
		this.lastHeartBeatTime = lastHeartBeatTime;
	}

	public long getLastComplianceTime() {
		return lastComplianceTime;
	}

	public void setLastComplianceTime(long lastComplianceTime) {
		this.lastComplianceTime = lastComplianceTime;
	}

	public long getLastLogTime() {
		return lastLogTime;
	}

	public void setLastLogTime(long lastLogTime) {
		this.lastLogTime = lastLogTime;
	}

	public long getLastStatsPushTime() {
		return lastStatsPushTime;
	}

	public void setLastStatsPushTime(long lastStatsPushTime) {
		this.lastStatsPushTime = lastStatsPushTime;
	}

	public long getLastlogsPushTime() {
		return lastlogsPushTime;
	}

	public void setLastlogsPushTime(long lastlogsPushTime) {
		this.lastlogsPushTime = lastlogsPushTime;
	}

	public void save() {

		try {
			// Relies on the context set by getInstance.
			ScheduleDataAccess provider = new ScheduleDataAccess(context);
			provider.open();

			provider.save(this);
			provider.close();
		} catch (Exception e) {
			android.util.Log.e(TAG, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Removes the stored schedule; the next getInstance starts a new one.
	 */
	public void delete() {
		synchronized (lock) {
			try {
				ScheduleDataAccess provider = new ScheduleDataAccess(context);
				provider.open();
				provider.deleteSchedule(this);
				provider.close();
			} catch (Exception e) {
				android.util.Log.e(TAG, e.getLocalizedMessage(), e);
			}
			instance = null;
		}
	}

	/**
	 * Returns an absolute time in millis. Example: interval 900000, last run 600000 ms ago, so it
	 * returns now + 300000.
	 */
	public long getNextAlarmTime(long lastServiceTime, long interval) {
		//we get the time now
		long currTime = System.currentTimeMillis();

		// if this the first time the schedule is running
		if (lastServiceTime == 0) {
			// we return the time in 2 seconds
			return currTime + 2000;
		} else {

			// duration since schedule last ran
			long delta = currTime - lastServiceTime;

			// time left until the interval from the last service run is over
			long minNextTime = interval - delta;

			// if the interval has already elapsed, run now

			if (minNextTime < 1) {

				// The interval has already passed (time left ≤ 0), so the action is due now.
				return currTime;
			}

			// otherwise return the normal time from the last service run
			return currTime + minNextTime;

		}

	}
}
