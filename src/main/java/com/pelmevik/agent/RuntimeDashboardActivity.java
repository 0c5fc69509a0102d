/*
 * An activity that hosts coroutines and finishes itself as soon as it is created. Its scope runs
 * on the main dispatcher under a SupervisorJob and is canceled in onDestroy. Between onResume and
 * onPause it holds one VpnStatusCollector job in pollJob, which is replaced on each resume and
 * canceled on each pause. A result for request 2001 can start the VPN service with the VPN_START
 * action.
 */
package com.pelmevik.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelmevik.agent.vpn.ShieldVpnService;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.Job;

import kotlinx.coroutines.MainCoroutineDispatcher;

import kotlinx.coroutines.SupervisorKt;
import app.wiring.VpnStatusCollector;

public final class RuntimeDashboardActivity extends Activity {
    public static final int NO_REQUEST = 0;

    public final CoroutineScope scope;
    public final CoroutineDispatcher dispatcher;
    public Job pollJob;

    public RuntimeDashboardActivity() {
        super();
        MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
        CompletableJob supervisor = SupervisorKt.SupervisorJob(null);
        // Under a SupervisorJob a failing child does not cancel the scope, so a later resume can
        // still launch into it.
        this.scope = CoroutineScopeKt.CoroutineScope(mainDispatcher.plus(supervisor));
        this.dispatcher = Dispatchers.getIO();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a granted result for request 2001 starts the VPN service; any other result is
        // ignored.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            startForegroundService(new Intent(this, ShieldVpnService.class).setAction("com.pelmevik.agent.VPN_START"));
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
    }

    @Override
    public final void onDestroy() {
        // Canceling the scope also cancels any pollJob still running, because that job is a child
        // of this scope.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        Job job = this.pollJob;
        if (job != null) {
            job.cancel(null);
        }

        // Clearing the field keeps pollJob null whenever the activity is not resumed.
        this.pollJob = null;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        final VpnStatusCollector collector = new VpnStatusCollector(this, null);
        this.pollJob = BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, collector);
    }
}
