package ralrelia;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * The phone's JobScheduler: like a phone's, it runs enqueued work at once. The service is created
 * on the main thread and handles the work on a worker thread, as JobIntentService does, then is
 * destroyed.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class PhoneJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        try {
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            Intent intent = work.getIntent();
            new Thread(() -> {
                try {
                    onHandleWork.invoke(controller.get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // onDestroy itself: ServiceController.destroy would idle the main looper, which never
                // empties while a download's progress loop keeps posting to it.
                new Handler(Looper.getMainLooper()).post(() -> controller.get().onDestroy());
            }).start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
