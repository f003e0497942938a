package com.pelrarel.ignition.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * Test support: the platform runs the work that the program enqueues for a JobIntentService
 * (JobIntentService.enqueueWork), which Robolectric's job scheduler only records. Each work item is
 * handed to a new instance of its service, as the platform's job would hand it: at once when it is
 * enqueued on the main thread, else on the main looper. Use with @Config(shadows = ShadowJobWorkRunner.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl
{
    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work)
    {
        int result = super.enqueue(job, work);
        Runnable handle = () -> {
            try
            {
                JobIntentService service = (JobIntentService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobIntentService.class)).create().get();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, work.getIntent());
                service.onDestroy();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        };
        // work enqueued from one of the program's own threads is handed over on the main looper,
        // where Robolectric creates services
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            handle.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(handle);
        }
        return result;
    }
}
