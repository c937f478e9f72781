/*
 * Fetches the Google Play install referrer when constructed and hands it to native code. An atomic
 * flag lets one request run at a time, and a persistent counter in private preferences stops
 * fetching after ten successful non-null results. The client connects asynchronously; on success
 * the blocking referrer query runs on a single background thread and the result is posted to the
 * UI thread for the native call. Each completion or error path in the setup callback clears the
 * flag and ends the connection.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DCAttributionGoogle extends DCAttribution
{
    /**
     * Shared across instances; set by compareAndSet before connecting and cleared on each
     * completion or error path, so a second call during a request returns early.
     */
    private static final AtomicBoolean referrerInProgress = new AtomicBoolean(false);
    /**
     * One worker thread runs the referrer query so it does not block the setup callback.
     */
    private static final ExecutorService referrerExecutor = Executors.newSingleThreadExecutor();

    private static final String REFERRER_PREFS = "InstallReferrerPrefs";
    private static final String REFERRER_FETCHED_COUNT = "ReferrerFetchedCount";
    /**
     * Counted only when a non-null referrer is received: with 9 stored, the next success writes 10
     * and every later call logs and returns.
     */
    private static final int MAX_FETCHES = 10;

    @Override
    protected void fetchAttributionData() {
        // Runs from the base constructor, so the core instance and its activity must already
        // exist.
        Context appContext = DCCore.getInstance().getActivity().getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(REFERRER_PREFS, Context.MODE_PRIVATE);
        int fetchedCount = prefs.getInt(REFERRER_FETCHED_COUNT, 0);

        // fetchedCount is read once here; the success path stores this snapshot plus one.
        if (fetchedCount >= MAX_FETCHES) {
            logMsg("Install Referrer: Already fetched.");
            return;
        }

        // Ensure only one request runs at a time
        if (!referrerInProgress.compareAndSet(false, true)) {
            logMsg("Install Referrer: Request already running.");
            return;
        }

        final InstallReferrerClient referrerClient =
        InstallReferrerClient.newBuilder(appContext).build();

        try {
            // startConnection returns at once and results arrive in the listener; the try only
            // covers errors thrown while starting.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {

                        case InstallReferrerClient.InstallReferrerResponse.OK: {
                            referrerExecutor.execute(() -> {
                                try {
                                    ReferrerDetails response = referrerClient.getInstallReferrer();

                                    final String referrerUrl = response.getInstallReferrer();

                                    final long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                    final long appInstallTime = response.getInstallBeginTimestampSeconds();
                                    final boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                                    // A null referrer leaves the counter unchanged, so a later
                                    // construction tries again.
                                    if (referrerUrl != null) {
                                        // Pass referrer to native code
                                        DCCore.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                nativeSetGoogleReferrerInfo(referrerUrl, referrerClickTime, appInstallTime, instantExperienceLaunched);
                                            }
                                        });

                                        // Save fetch count
                                        prefs.edit().putInt(REFERRER_FETCHED_COUNT, fetchedCount + 1).apply();

                                        logMsg("Install Referrer: get response of " + referrerUrl);
                                    } else {
                                        logMsg("Install Referrer: Null response.");
                                    }

                                } catch (RemoteException e) {
                                    logMsg("Install Referrer: remote exception occurred " + e.getMessage());
                                } catch (RuntimeException e) {
                                    logMsg("Install Referrer: runtime exception occurred " + e.getMessage());
                                } finally {
                                    // Runs on success, null result and exceptions alike, freeing
                                    // the flag for the next call.
                                    referrerInProgress.set(false);
                                    referrerClient.endConnection();
                                }
                            });
                            break;
                        }

                        // Setup failures never query or count; they release the flag and
                        // connection so a later construction can retry.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                            logMsg("Install Referrer: Feature not supported.");
                            referrerInProgress.set(false);
                            referrerClient.endConnection();
                            break;
                        }

                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                            logMsg("Install Referrer: Service Unavailable.");
                            referrerInProgress.set(false);
                            referrerClient.endConnection();
                            break;
                        }

                        default: {
                            logMsg("Install Referrer: Error " + responseCode);
                            referrerClient.endConnection();
                            referrerInProgress.set(false);
                            break;
                        }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                logMsg("Install Referrer: Service disconnected.");
                }
            });
        } catch (RuntimeException e) {
            // Reached when starting the connection throws; cleanup matches the failure cases in
            // the listener.
            logMsg("Install Referrer: top level runtime exception " + e.getMessage());
            referrerInProgress.set(false);
            referrerClient.endConnection();
        }
    }
}
