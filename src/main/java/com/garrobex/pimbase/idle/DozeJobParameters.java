package com.garrobex.pimbase.idle;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a doze job service is given to start or stop a job: the job ID and the extras of the job.
 */
public class DozeJobParameters implements Parcelable {

    public static final Creator<DozeJobParameters> CREATOR = new Creator<DozeJobParameters>() {
        @Override
        public DozeJobParameters createFromParcel(Parcel in) {
            return new DozeJobParameters(in.readInt(), in.readBundle(DozeJobParameters.class.getClassLoader()));
        }

        @Override
        public DozeJobParameters[] newArray(int size) {
            return new DozeJobParameters[size];
        }
    };

    private final int jobId;
    private final Bundle extras;

    public DozeJobParameters(int jobId, Bundle extras) {
        this.jobId = jobId;
        this.extras = extras;
    }

    public int getJobId() {
        return jobId;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(jobId);
        out.writeBundle(extras);
    }
}
