/*
 * Stand-in for a host part: Android's print service, which Robolectric lacks. A Robolectric
 * shadow of PrintManager, registered for every run in robolectric.properties. print() does what
 * the service does with a document: it lays it out, writes it into a spool file in the app's cache
 * folder, named after the job, and returns a job that is queued once the write finished, failed
 * when the layout or write failed or when there is no adapter, and cancelled when either was
 * cancelled.
 */
package com.garlatix.pos.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintService {
    /** Every job taken, oldest first; Robolectric keeps it from test to test. */
    public static final List<PrintJob> jobs = new ArrayList<>();
    private static final Map<PrintJobId, PrintJobInfo> infos = new HashMap<>();

    @RealObject private PrintManager realManager;

    public static File spoolFile(String jobName) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "print-spool/" + jobName);
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(name);
        info.setState(adapter == null ? PrintJobInfo.STATE_FAILED : spool(name, adapter, attributes));
        infos.put(info.getId(), info);
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
        jobs.add(job);
        return job;
    }

    /** PrintJob asks its manager for the job's current state. */
    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return infos.get(id);
    }

    private static int spool(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        int[] state = {PrintJobInfo.STATE_FAILED};
        File file = spoolFile(name);
        file.getParentFile().mkdirs();
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    state[0] = PrintJobInfo.STATE_QUEUED;
                                }

                                @Override
                                public void onWriteCancelled() {
                                    state[0] = PrintJobInfo.STATE_CANCELED;
                                }
                            });
                } catch (IOException e) {
                    state[0] = PrintJobInfo.STATE_FAILED;
                }
            }

            @Override
            public void onLayoutCancelled() {
                state[0] = PrintJobInfo.STATE_CANCELED;
            }
        }, new Bundle());
        adapter.onFinish();
        return state[0];
    }
}
