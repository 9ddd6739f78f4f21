package com.garrobex.pimbase.idle;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A job kept by the DozeJobProvider: its ID and type, the service that runs it, its extras, and
 * for a periodic job its interval and the time of its last sync.
 */
public class DozeJobInfo implements Parcelable {

    public static final Creator<DozeJobInfo> CREATOR = new Creator<DozeJobInfo>() {
        @Override
        public DozeJobInfo createFromParcel(Parcel in) {
            return new DozeJobInfo(in);
        }

        @Override
        public DozeJobInfo[] newArray(int size) {
            return new DozeJobInfo[size];
        }
    };

    private final int jobId;
    private final String jobType;
    private final ComponentName service;
    private final Bundle extras;
    private final long intervalMillis;
    private final long minLatencyMillis;
    private long lastSyncTime;

    private DozeJobInfo(Builder builder) {
        jobId = builder.jobId;
        jobType = builder.jobType;
        service = builder.service;
        extras = builder.extras;
        intervalMillis = builder.intervalMillis;
        minLatencyMillis = builder.minLatencyMillis;
    }

    private DozeJobInfo(Parcel in) {
        jobId = in.readInt();
        jobType = in.readString();
        service = in.readParcelable(ComponentName.class.getClassLoader());
        extras = in.readBundle(DozeJobInfo.class.getClassLoader());
        intervalMillis = in.readLong();
        minLatencyMillis = in.readLong();
        lastSyncTime = in.readLong();
    }

    public int getJobId() {
        return jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public ComponentName getService() {
        return service;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isPeriodic() {
        return intervalMillis > 0;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMinLatencyMillis() {
        return minLatencyMillis;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(jobId);
        out.writeString(jobType);
        out.writeParcelable(service, flags);
        out.writeBundle(extras);
        out.writeLong(intervalMillis);
        out.writeLong(minLatencyMillis);
        out.writeLong(lastSyncTime);
    }

    @Override
    public String toString() {
        return "DozeJobInfo{id=" + jobId + ", type=" + jobType + ", service=" + service
                + ", interval=" + intervalMillis + ", latency=" + minLatencyMillis
                + ", lastSync=" + lastSyncTime + "}";
    }

    public static final class Builder {
        private final int jobId;
        private final String jobType;
        private final ComponentName service;
        private Bundle extras;
        private long intervalMillis;
        private long minLatencyMillis;

        public Builder(int jobId, String jobType, ComponentName service) {
            this.jobId = jobId;
            this.jobType = jobType;
            this.service = service;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setPeriodic(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setMinimumLatency(long minLatencyMillis) {
            this.minLatencyMillis = minLatencyMillis;
            return this;
        }

        public DozeJobInfo build() {
            return new DozeJobInfo(this);
        }
    }
}
