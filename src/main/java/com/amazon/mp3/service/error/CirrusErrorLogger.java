/*
 * Sends error reports to Cirrus on a background HandlerThread, one report per log call. log builds
 * a request, starts the thread if it is stopped, and posts the request. The handler submits it as
 * a ReportEvent JSON request, and a failed submission is retried after 8 seconds until its retry
 * count runs out. Every handled request or result message reschedules a stop message 100 seconds
 * later, so the thread quits after that much idle time, and the next log call recreates it.
 * mThread and mHandler are shared between callers and the handler thread and are changed only
 * inside blocks synchronized on the instance.
 */
package com.amazon.mp3.service.error;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes error reporting to Cirrus asynchronously
 */
public final class CirrusErrorLogger
{
    private static CirrusErrorLogger sInstance;

    private static final String TAG = "CirrusErrorLogger";

    private static final int MESSAGE_NEW_REQUEST = 1;
    private static final int MESSAGE_STOP_THREAD = 2;
    private static final int MESSAGE_SUBMIT_ERROR = 3;
    private static final int MESSAGE_SUBMIT_SUCCEED = 4;

    /**
     * Allows ten retries after the first attempt, so one report is submitted at most eleven times,
     * with 80 seconds of retry delay in all.
     */
    private static final int MESSAGE_MAX_TTL_ITERATIONS = 10;
    private static final long FAILED_MESSAGE_DELAY_MS = 8000;
    /**
     * Idle time before the thread is stopped: 100,000 ms, or 100 seconds.
     */
    private static final long STOP_HANDLER_DELAY_MS = 100000;

    private HandlerThread mThread;
    private Handler mHandler;

    private Context mContext;

    /**
     * One pending report. mTimeToLive counts the retries still allowed and is lowered only on the
     * handler thread.
     */
    private static class CirrusErrorRequest
    {
        public int mTimeToLive;
        public CirrusError mError;
        public String mDescription;

        public CirrusErrorRequest(CirrusError error, String description)
        {
            mError = error;
            mDescription = description;
            mTimeToLive = MESSAGE_MAX_TTL_ITERATIONS;
        }
    }

    private CirrusErrorLogger()
    {
        mContext = AmazonApplication.getContext();
    }

    private JSONObject buildCirrusErrorReportRequest(CirrusErrorRequest request)
    {
        // The client version reads as the device model, a slash, then the app version.
        StringBuilder clientVersion = new StringBuilder(Build.MODEL);
        clientVersion.append("/");
        clientVersion.append(Configuration.getInstance().getVersion());

        AccountCredentials accountCredentials = new AccountCredentials(mContext);
        final JSONObject param = new JSONObject();

        try
        {
            param.put("__type", "com.amazon.cirrus.libraryservice#ReportEventRequest");
            param.put("customerInfo", accountCredentials.buildCirrusCustomerInfo());
            param.put("eventName", request.mError.getCirrusErrorKey());
            param.put("eventDescription", request.mDescription);
            param.put("eventSeverity", "ERROR");
            param.put("eventCount", 1);
            param.put("clientVersion", clientVersion.toString());
        } catch (JSONException exception)
        {
            // After a JSON error, the partly filled object is still returned and sent.
            Log.error(TAG, "Cannot create cirrus error report request");
        }

        return param;
    }

    /**
     * Runs on the handler thread. Instead of retrying in place, it posts a result message, and
     * handling that message reschedules the stop timer.
     */
    private void getAndSubmitQueuedRequest(CirrusErrorRequest request)
    {
        boolean isGoodToContinue = submitReportEventRequest(request);

        if (!isGoodToContinue)
        {
           Message message = mHandler.obtainMessage(MESSAGE_SUBMIT_ERROR, request);
           mHandler.sendMessage(message);
        }
        else
        {
            Message message = mHandler.obtainMessage(MESSAGE_SUBMIT_SUCCEED);
            mHandler.sendMessage(message);
        }
    }

    public static CirrusErrorLogger getInstance()
    {
        synchronized (CirrusErrorLogger.class)
        {
            if (sInstance == null)
            {
                sInstance = new CirrusErrorLogger();
            }
            return sInstance;
        }
    }

    private void killHandlerThread()
    {
        synchronized (this)
        {
            // The thread is kept while a request message, such as a delayed retry, is still
            // queued.
            if (mThread != null && !mHandler.hasMessages(MESSAGE_NEW_REQUEST))
            {
                Looper looper = mThread.getLooper();
                if (looper != null)
                {
                    looper.quit();
                }
                mThread.interrupt();

                // Make sure that the thread will be recreated next time it's necessary
                mHandler = null;
                mThread = null;
            }
        }
    }

    private class ErrorLoggerHandler extends Handler
    {
        public ErrorLoggerHandler(Looper looper)
        {
            super(looper);
        }

        private void sendDelayedStopMessage()
        {
            Message message = this.obtainMessage(MESSAGE_STOP_THREAD);
            sendMessageDelayed(message, STOP_HANDLER_DELAY_MS);
        }

        @Override
        public void handleMessage(Message message)
        {
            removeMessages(MESSAGE_STOP_THREAD); // Reset the stop timer on each message
            switch (message.what)
            {
                case MESSAGE_NEW_REQUEST:
                    getAndSubmitQueuedRequest((CirrusErrorRequest) message.obj);
                    sendDelayedStopMessage();
                    break;
                case MESSAGE_STOP_THREAD:
                    killHandlerThread();
                    break;
                case MESSAGE_SUBMIT_ERROR:
                    if (message.obj instanceof CirrusErrorRequest)
                    {
                        CirrusErrorRequest request = (CirrusErrorRequest) message.obj;
                        // Example: a fresh request starts at 10. After ten failed attempts it has
                        // been resent ten times and reaches 0, so the eleventh failure is not
                        // retried.
                        boolean needToTryAgain = request.mTimeToLive > 0;
                        if (needToTryAgain)
                        {
                            request.mTimeToLive --;
                            // The same request object is reposted, carrying its lowered count.
                            Message newMessage = obtainMessage(MESSAGE_NEW_REQUEST, message.obj);
                            sendMessageDelayed(newMessage, FAILED_MESSAGE_DELAY_MS);
                        }
                    }
                    sendDelayedStopMessage();
                    break;
                case MESSAGE_SUBMIT_SUCCEED:
                    sendDelayedStopMessage();
                    break;
            }
        }
    }

    private void startHandlerThreadIfStopped()
    {
        synchronized (this)
        {
            // The handler is created after start(), because HandlerThread.getLooper waits until
            // the thread's looper is ready.
            if ((mThread == null) || (mHandler == null))
            {
                mThread = new HandlerThread("CirrusErrorLoggingThread", Process.THREAD_PRIORITY_BACKGROUND);
                mThread.start();
                mHandler = new ErrorLoggerHandler(mThread.getLooper());
            }
        }
    }

    private boolean submitReportEventRequest(CirrusErrorRequest errorRequest)
    {
        boolean isGoodToContinue;   // True if the report was submitted successfully

        // Not being signed in counts as a failed submission, so the report is retried later rather
        // than dropped at once.
        if (!SettingsUtility.isSignedIn(mContext))
        {
            return false;
        }

        try
        {
            CirrusHttpClient client = new CirrusHttpClient();
            client.executeAndValidateAws(RequestUtil.createAwsRequest(mContext,
                    CirrusRequest.ReportEvent,
                    buildCirrusErrorReportRequest(errorRequest)));
            isGoodToContinue = true;
        }
        catch (AbstractHttpClient.HttpClientException ex)
        {
            Log.error(TAG, "Network Error: %s", ex.getMessage());
            isGoodToContinue = false;
        }
        catch (CirrusExceptions.CirrusException ce)
        {
            Log.error(TAG, "Cirrus Error: %s", ce.getMessage());
            isGoodToContinue = false;
        }

        return isGoodToContinue;
    }

    public void log(CirrusError error, String apiRequestDescription)
    {
        synchronized (this)
        {
            // Outside a supported region, the report is dropped without starting the thread.
            if (!Configuration.getRegion().isCirrusSupportedLocaleDetected())
            {
                return;
            }
            CirrusErrorRequest request = new CirrusErrorRequest(error, apiRequestDescription);

            // Runs under the same lock as killHandlerThread, so mHandler cannot be cleared between
            // starting the thread and posting the message.
            startHandlerThreadIfStopped();
            Message message = mHandler.obtainMessage(MESSAGE_NEW_REQUEST, request);
            mHandler.sendMessage(message);
        }
    }
}
