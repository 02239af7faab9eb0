/*
 * Refreshes the terms of use as a job; run reports success unless the refresh throws, and in that
 * case the exception propagates out of run.
 */
package com.amazon.mp3.store.job;

import com.amazon.mp3.account.AccountRequestUtil;
import com.amazon.mp3.service.job.Job;

public class TermsOfUseJob extends Job {

    @Override
    public boolean restartable() {
        return true;
    }

    @Override
    public void cancel() {
    }

    @Override
    public int run() throws Exception {
        AccountRequestUtil.refreshTermsOfUse(getContext());
        return Job.RESULT_SUCCESS;
    }
}
