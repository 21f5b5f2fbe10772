package com.melbeno.app.conference;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a conference by dialling a group's numbers one after another and
 * merging each connected leg into the conference host (the anchor). Once the
 * group is running, more numbers can be dialled/added into the same
 * conference (joinIntoRunning, retryNumber).
 *
 * A leg that fails to connect is skipped and put on the missed list; the rest
 * of the group keeps going.
 *
 * All Telecom interaction happens on the main thread (call back on the handler).
 */
public class ConferenceEngine {

    private static final String TAG = "ConferenceEngine";

    public enum State {
        IDLE, DIALING, WAITING_ACTIVE, MERGING, RUNNING, DONE, FAILED
    }

    public interface Listener {
        void onStateChanged(State state, String message);
        void onCallsChanged(List<Leg> legs);
        void onMissedChanged(List<String> missed);
    }

    public static class Leg {
        public final String number;
        public final int telecomState;
        public final boolean isConferenceParent;
        public final boolean inConference;
        Leg(String number, int telecomState, boolean isParent, boolean inConference) {
            this.number = number;
            this.telecomState = telecomState;
            this.isConferenceParent = isParent;
            this.inConference = inConference;
        }
    }

    private static ConferenceEngine instance;

    private Listener uiListener;
    private State state = State.IDLE;
    private final List<Call> calls = new ArrayList<>();
    private final Map<Call, Call.Callback> callbacks = new HashMap<>();

    private final List<String> pendingNumbers = new ArrayList<>();
    // Numbers that failed to connect (ring timeout, could not be placed, dropped
    // before answering). Dialling/joining keeps going for the rest; the UI shows
    // these and offers Retry.
    private final List<String> missedNumbers = new ArrayList<>();
    // Digit-only keys of legs that reached ACTIVE — distinguishes a failed dial
    // (never connected) from a join that dropped later.
    private final Set<String> connectedDigits = new HashSet<>();
    // Digit-only keys of every number we have dialled.
    private final Set<String> dialedDigits = new HashSet<>();

    private Call anchorCall;          // conference host: leg 1 or the conference parent
    private Call dialingCall;         // the leg we're currently placing/verifying
    private Call legBeingMerged;      // the connected leg we're merging in
    private String dialingNumber;
    // The last time a leg changed state or joined/left a conference. Used to
    // dial the next number only once the call group has been quiet for a while,
    // so we never race Telecom's conference churn.
    private long lastChurnTime = 0;
    private Runnable stableCheckRunnable;

    private static final long STABLE_QUIET_MS = 2500;   // calm period required before dialling next
    private static final long STABLE_MAX_WAIT_MS = 9000; // give up waiting after this and dial anyway
    private static final long POST_STABLE_DIAL_DELAY_MS = 1500;

    // If the dialled number doesn't show up in the call list within this
    // window after placeCall, the dial is retried.
    private static final long DIAL_VERIFY_MS = 4000;
    private static final int DIAL_VERIFY_MAX_RETRIES = 4;
    private Runnable dialVerifyRunnable;
    private int dialVerifyAttempt = 0;

    // How long to wait for a dialled leg to be answered before giving up on it
    // (skip the number). Catches "no answer", busy, and any silent non-connect.
    public static final long RING_TIMEOUT_MS = 12000;
    private Runnable ringTimeoutRunnable;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active = false;

    /**
     * Only creation is synchronized; every other method relies on being called on the main thread.
     */
    public static synchronized ConferenceEngine get() {
        if (instance == null) instance = new ConferenceEngine();
        return instance;
    }

    public void setUiListener(Listener l) { this.uiListener = l; }
    public State getState() { return state; }

    /** Numbers that failed to connect (newest last). */
    public List<String> getMissedNumbers() { return new ArrayList<>(missedNumbers); }

    private void addMissed(String number) {
        if (number == null || number.isEmpty()) return;
        String key = digitsOnly(number);
        // A duplicate by digit key is not added again, but the listener is still notified.
        for (String m : missedNumbers) if (digitsOnly(m).equals(key)) { pushMissed(); return; }
        missedNumbers.add(number);
        pushMissed();
    }

    private void removeMissed(String number) {
        if (number == null) return;
        String key = digitsOnly(number);
        boolean changed = false;
        // Iterating backwards keeps the indices valid while removing, and removes every entry with
        // the same key.
        for (int i = missedNumbers.size() - 1; i >= 0; i--) {
            if (digitsOnly(missedNumbers.get(i)).equals(key)) {
                missedNumbers.remove(i);
                changed = true;
            }
        }
        if (changed) pushMissed();
    }

    private void pushMissed() {
        if (uiListener != null) uiListener.onMissedChanged(getMissedNumbers());
    }

    private static String digitsOnly(String s) {
        // The key keeps '+' and digits only, and null gives "". For example, "+1 (555) 010-2000"
        // becomes "+15550102000". A number written with and without the leading '+' gives
        // different keys.
        return s == null ? "" : s.replaceAll("[^+0-9]", "");
    }

    /** Retry one previously-missed number into the running conference. */
    public boolean retryNumber(Context context, String number) {
        if (number == null || number.isEmpty()) return false;
        if (!isRunning()) {
            setState(State.FAILED, "No active conference to add to.");
            return false;
        }
        promoteConferenceParent();
        if (anchorCall == null) anchorCall = firstActiveOrHolding();
        active = true;
        boolean idle = pendingNumbers.isEmpty() && !buildInProgress();
        pendingNumbers.add(number);
        setState(State.DIALING, "Retrying " + number + "…");
        // The number is dialled right away only if nothing was queued and no dial, merge or
        // settle wait is under way. Otherwise the ongoing chain reaches it in queue order.
        if (idle && legBeingMerged == null) dialNext(context);
        return true;
    }

    /** True while a dial, merge or settle wait is under way and will itself dial the next number. */
    private boolean buildInProgress() {
        return state == State.DIALING || state == State.WAITING_ACTIVE || state == State.MERGING;
    }

    /** True if a conference is currently running (or forming) we can join into. */
    public boolean isRunning() {
        if (active) return true;
        for (Call c : calls) {
            // A conference parent counts as running whatever its own state is.
            if (!c.getChildren().isEmpty()) return true;                 // has a conference child
            int s = c.getState();
            if (s == Call.STATE_ACTIVE || s == Call.STATE_HOLDING) return true;
        }
        return false;
    }

    /**
     * Start a fresh conference: dial the first number, then auto-join the rest.
     * Return false if Telecom/permissions aren't ready.
     */
    public boolean startConference(Context context, List<String> numbers, String groupName) {
        if (numbers == null || numbers.isEmpty()) {
            setState(State.FAILED, "Group has no numbers.");
            return false;
        }
        if (!isDefaultDialer(context)) {
            setState(State.FAILED, "App must be the default dialer.");
            return false;
        }
        reset();
        active = true;
        SimManager.ensureSelection(context);
        pendingNumbers.addAll(numbers);
        setState(State.DIALING, "Starting conference: " + groupName);
        dialNext(context);
        return true;
    }

    /**
     * Dial/add a group into an ALREADY-RUNNING conference. The group joins in the
     * background exactly like the initial build — it queues behind any pending
     * numbers and is auto-verified/merged on connect + churn. If nothing is running
     * yet, this simply starts a fresh conference instead.
     */
    public boolean joinIntoRunning(Context context, List<String> numbers, String groupName) {
        if (numbers == null || numbers.isEmpty()) {
            setState(State.FAILED, "Group has no numbers.");
            return false;
        }
        if (!isRunning()) return startConference(context, numbers, groupName);
        promoteConferenceParent();
        if (anchorCall == null) anchorCall = firstActiveOrHolding();
        active = true;
        boolean idle = pendingNumbers.isEmpty() && !buildInProgress();
        pendingNumbers.addAll(numbers);
        setState(State.MERGING, "Joining " + groupName + " into running conference.");
        // While a leg rings, merges or the group settles, the chain that is under way reaches the
        // queue itself, so no second call is placed alongside it.
        if (idle) dialNext(context);
        return true;
    }

    /** Hang up every leg (ends the conference). */
    public void hangUpAll() {
        for (Call c : new ArrayList<>(calls)) {
            try { c.disconnect(); } catch (Exception e) { /* ignore */ }
        }
        reset();
        setState(State.IDLE, "All calls ended.");
        pushCalls();
    }

    /** Toggle hold on the conference (and the anchor). */
    public void toggleHold() {
        Call target = activeOrAnchor();
        if (target == null) return;
        // Hold is only requested when the call reports the capability; unhold is always attempted
        // from HOLDING.
        if (target.getState() == Call.STATE_HOLDING) target.unhold();
        else if (target.getDetails().can(Call.Details.CAPABILITY_HOLD)) target.hold();
    }

    /** Mute / unmute via the active InCallService. */
    public void toggleMute() {
        ConfInCallService s = ConfInCallService.instance;
        if (s == null || s.getCallAudioState() == null) return;
        s.setMuted(!s.getCallAudioState().isMuted());
    }

    private void reset() {
        cancelRingTimeout();
        if (stableCheckRunnable != null) {
            handler.removeCallbacks(stableCheckRunnable);
            stableCheckRunnable = null;
        }
        if (dialVerifyRunnable != null) {
            handler.removeCallbacks(dialVerifyRunnable);
            dialVerifyRunnable = null;
        }
        dialVerifyAttempt = 0;
        // This also drops anonymous runnables that have no stored reference, such as delayed
        // dialNext calls and attemptMerge retries, so none of them fire against the cleared state.
        handler.removeCallbacksAndMessages(null);
        dialingCall = null;
        legBeingMerged = null;
        // Callbacks are unregistered before the maps are cleared, so removed calls stop feeding
        // evaluate().
        for (Map.Entry<Call, Call.Callback> e : callbacks.entrySet()) {
            try { e.getKey().unregisterCallback(e.getValue()); } catch (Exception ignored) { }
        }
        callbacks.clear();
        calls.clear();
        pendingNumbers.clear();
        missedNumbers.clear();
        connectedDigits.clear();
        dialedDigits.clear();
        dialingNumber = null;
        anchorCall = null;
        active = false;
        // The state is set directly, without notifying the listener. Callers that need the UI
        // updated call setState afterwards.
        state = State.IDLE;
        pushMissed();
    }

    // ---- Sequencing ------------------------------------------------------

    private void dialNext(Context context) {
        // Every path that sets legBeingMerged also calls dialNext or scheduleDialAfterStable when
        // it resolves, so an early return here does not lose the queue.
        if (legBeingMerged != null) {
            // A merge is still in progress; the merge path chains the next
            // dial once this leg resolves. Don't fire overlapping placeCall
            // commands.
            Log.d(TAG, "dialNext suppressed: merge in progress");
            return;
        }
        cancelRingTimeout();
        dialingCall = null;
        if (pendingNumbers.isEmpty()) {
            // After the queue empties, active follows the live calls, so a finished build with no
            // calls left stops counting as running.
            active = false;
            active = isRunning();
            if (active) setState(State.RUNNING, "Conference running.");
            else setState(State.DONE, "Finished.");
            pushCalls();
            return;
        }
        String number = pendingNumbers.remove(0);
        dialingNumber = number;
        // The key is recorded before placeCall so that a leg which drops without ever connecting
        // can later be told apart by onCallRemoved.
        dialedDigits.add(digitsOnly(number));
        setState(State.DIALING, "Dialling " + number);

        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null);
        Bundle extras = new Bundle();
        PhoneAccountHandle sel = SimManager.getSelectedHandle(context);
        if (sel != null) extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, sel);
        try {
            tm.placeCall(uri, extras);
            // Arm a verification timer: if our number hasn't materialised in
            // the call list after DIAL_VERIFY_MS, retry the dial.
            armDialVerify(context, number);
            // ...and a ring timeout: an answer triggers the merge, but no answer /
            // a silent non-connect would otherwise hang the whole build here.
            armRingTimeout(context, number);
        } catch (SecurityException se) {
            // On a failed placeCall no timers are armed and the remaining numbers stay queued. The
            // build stops in FAILED until another call to this class restarts the chain.
            setState(State.FAILED, "CALL_PHONE permission missing.");
        } catch (Exception e) {
            setState(State.FAILED, "placeCall failed: " + e.getMessage());
        }
    }

    private void armDialVerify(Context context, String number) {
        if (dialVerifyRunnable != null) handler.removeCallbacks(dialVerifyRunnable);
        dialVerifyRunnable = () -> {
            String targetDigits = digitsOnly(number);
            boolean present = false;
            for (Call c : calls) {
                if (c.getParent() != null) continue;          // already in conference
                if (!c.getChildren().isEmpty()) continue;
                String got = digitsOnly(num(c));
                if (got.equals(targetDigits)) { present = true; break; }
            }
            if (present) {
                // Dial succeeded; clear the watchdog and let onCallAdded drive merge.
                dialVerifyRunnable = null;
                dialVerifyAttempt = 0;
                return;
            }
            // A number gets up to 1 + DIAL_VERIFY_MAX_RETRIES = 5 placeCall attempts before it is
            // skipped. The counter is not reset by dialNext, only by success, by giving up, by
            // reset(), or when a fresh leg appears in onCallAdded.
            if (dialVerifyAttempt < DIAL_VERIFY_MAX_RETRIES) {
                dialVerifyAttempt++;
                // Clear any stale dialing reference, push the same number back
                // to the front of the queue, and re-dial shortly.
                cancelRingTimeout();
                dialingCall = null;
                setState(State.DIALING,
                        "Dial didn't register — retrying " + number + " (" + dialVerifyAttempt + ")…");
                // The number goes back to the front of the queue, so it is retried before any
                // other pending number, and dialedDigits already holds its key.
                pendingNumbers.add(0, number);
                dialingNumber = null;
                dialVerifyRunnable = null;
                handler.postDelayed(() -> dialNext(context), 2500);
            } else {
                // Give up on this number but keep going with the rest.
                setState(State.DIALING, number + " could not be placed. Skipping.");
                addMissed(number);
                dialVerifyAttempt = 0;
                dialVerifyRunnable = null;
                cancelRingTimeout();
                dialingNumber = null;
                dialNext(context);
            }
        };
        handler.postDelayed(dialVerifyRunnable, DIAL_VERIFY_MS);
    }

    /**
     * After placing a leg, if it hasn't been answered within RING_TIMEOUT_MS,
     * disconnect it, put the number on the missed list and move on once the
     * call group has settled. Without this the build would stall on DIALING
     * when a number rings out, is busy, or never picks up.
     */
    private void armRingTimeout(Context context, String number) {
        ringTimeoutRunnable = () -> {
            Call c = dialingCall;
            // This does nothing if the leg never showed up or has already connected, because both
            // leave dialingCall null or ACTIVE. The 12000 ms is counted from placeCall, so it
            // includes the time spent dialling.
            if (c == null || c.getState() == Call.STATE_ACTIVE) return; // answered/connected -> nothing to do
            setState(State.DIALING, "No answer from " + number + " (timeout). Skipping.");
            dialingCall = null;
            addMissed(number);                              // it never connected -> offer retry
            try { c.disconnect(); } catch (Exception ignored) { }
            // The next dial goes through the settle check rather than straight to dialNext,
            // because the disconnect just requested will itself produce churn.
            scheduleDialAfterStable(context);              // wait for this drop, then next
        };
        handler.postDelayed(ringTimeoutRunnable, RING_TIMEOUT_MS);
    }

    private void cancelRingTimeout() {
        if (ringTimeoutRunnable != null) {
            handler.removeCallbacks(ringTimeoutRunnable);
            ringTimeoutRunnable = null;
        }
    }

    /**
     * Defer the next dial until the call group has been calm for a while, so we
     * don't fire a fresh placeCall mid-merge. A new call replaces any pending
     * check, so only the most recent one dials.
     */
    private void scheduleDialAfterStable(Context context) {
        // Timing of the settle check: the first look is STABLE_QUIET_MS after scheduling, then
        // every 300 ms. It dials once 2500 ms have passed with no churn, or once 9000 ms have
        // passed since scheduling, whichever comes first. Dialling then waits a further
        // POST_STABLE_DIAL_DELAY_MS. For example, with no churn the next dial happens after 2500 +
        // 1500 = 4000 ms; with constant churn it happens after about 9000 + 1500 = 10500 ms.
        final long startedWaiting = System.currentTimeMillis();
        if (stableCheckRunnable != null) handler.removeCallbacks(stableCheckRunnable);
        stableCheckRunnable = new Runnable() {
            @Override public void run() {
                long now = System.currentTimeMillis();
                boolean quiet = (now - lastChurnTime) >= STABLE_QUIET_MS;
                boolean timedOut = (now - startedWaiting) >= STABLE_MAX_WAIT_MS;
                if (quiet || timedOut) {
                    // Make sure the conference parent is the anchor the next
                    // .conference() call routes through. onChildrenChanged
                    // doesn't re-enter evaluate, so anchorCall can lag behind
                    // Telecom's current conference parent. Reconcile now.
                    promoteConferenceParent();
                    if (anchorCall == null || anchorCall.getState() == Call.STATE_DISCONNECTED) {
                        anchorCall = firstActiveOrHolding();
                    }
                    // Clearing legBeingMerged here is what lets the delayed dialNext run;
                    // otherwise dialNext would return early because a merge still looks in
                    // progress.
                    legBeingMerged = null;
                    stableCheckRunnable = null;
                    setState(State.MERGING, "Conference settled. Dialling next shortly…");
                    handler.postDelayed(() -> dialNext(context), POST_STABLE_DIAL_DELAY_MS);
                } else {
                    handler.postDelayed(this, 300);
                }
            }
        };
        handler.postDelayed(stableCheckRunnable, STABLE_QUIET_MS);
    }

    // ---- Telecom callbacks ------------------------------------------------

    public void onCallAdded(Call call, Context context) {
        // Every added call counts as churn, so a settle check already pending waits for a further
        // quiet period.
        lastChurnTime = System.currentTimeMillis();
        Call.Callback cb = new Call.Callback() {
            @Override public void onStateChanged(Call c, int s) {
                Log.d(TAG, num(c) + " -> " + stateName(s));
                lastChurnTime = System.currentTimeMillis();
                evaluate(c, context);
                pushCalls();
            }

            @Override public void onChildrenChanged(Call c, List<Call> children) {
                // A leg merging into / splitting out of the conference. Treat as
                // churn so the next dial waits for the call group to settle.
                lastChurnTime = System.currentTimeMillis();
                pushCalls();
            }
        };
        calls.add(call);
        callbacks.put(call, cb);
        call.registerCallback(cb);

        // Track a fresh, not-yet-in-conference, not-yet-merging leg as our
        // dialing leg so the ring timeout and connect handling apply to it.
        if (call.getParent() == null
                && call.getChildren().isEmpty()
                && call != anchorCall
                && call != legBeingMerged) {
            dialingCall = call;
            // The leg showed up, so the dialVerify watchdog (if any) is
            // moot — clear it so it doesn't fire spurious retries.
            if (dialVerifyRunnable != null) {
                // The leg appeared, so a pending verify would only trigger a duplicate dial.
                handler.removeCallbacks(dialVerifyRunnable);
                dialVerifyRunnable = null;
                dialVerifyAttempt = 0;
            }
        }

        evaluate(call, context);
        pushCalls();
    }

    public void onCallRemoved(Call call) {
        lastChurnTime = System.currentTimeMillis();
        // A previously-dialled leg that never reached ACTIVE dropped -> ring-out/
        // failure, so it belongs on the missed list. (A leg that DID connect and
        // then left the conference must NOT land here.)
        if (call.getParent() == null && call.getChildren().isEmpty()) {
            String digits = digitsOnly(num(call));
            // Only numbers this engine dialled that never reached ACTIVE count as missed. A
            // placeholder handle ("?" or "Conference") reduces to an empty key and is skipped by
            // the isEmpty check.
            if (!digits.isEmpty() && dialedDigits.contains(digits) && !connectedDigits.contains(digits)) {
                addMissed(num(call));
            }
        }
        Call.Callback cb = callbacks.remove(call);
        if (cb != null) { try { call.unregisterCallback(cb); } catch (Exception e) { /* ignore */ } }
        calls.remove(call);
        // The anchor is not replaced here; the next settle check or merge attempt reassigns it.
        if (call == anchorCall) anchorCall = null;
        // When the last call goes, active drops so that isRunning() depends only on live calls.
        if (calls.isEmpty()) { active = false; setState(State.IDLE, "Conference ended."); }
        pushCalls();
    }

    private void evaluate(Call call, Context context) {
        int s = call.getState();

        // A conference parent or child became active: keep the anchor
        // pointing at the conference parent.
        if (s == Call.STATE_ACTIVE && (!call.getChildren().isEmpty() || call.getParent() != null)) {
            promoteConferenceParent();
        }

        if (!call.getChildren().isEmpty()) return; // a conference parent ringing/active
        if (call.getParent() != null) return;      // already in a conference

        if (s == Call.STATE_ACTIVE) {
            if (call == dialingCall) { cancelRingTimeout(); dialingCall = null; }
            connectedDigits.add(digitsOnly(num(call)));
            removeMissed(num(call));           // it joined (possibly retried) -> clear any missed entry
            if (anchorCall == null) {
                // First-ever leg becomes the conference host.
                anchorCall = call;
                setState(State.WAITING_ACTIVE, "Leg 1 connected. Dialling next…");
                // The first leg triggers the next dial immediately, without waiting for the settle
                // check, because there is no merge yet to wait for.
                dialNext(context);
            } else if (call != anchorCall && !isChildOf(call, anchorCall) && legBeingMerged == null) {
                // A subsequent leg connected: merge it into the conference.
                legBeingMerged = call;
                setState(State.MERGING, "Leg connected. Merging into conference…");
                attemptMerge(call, context, 1);
            }
        } else if (s == Call.STATE_DISCONNECTED) {
            // If the anchor host itself dropped, pick a new anchor: the
            // conference parent if there is one, else any active/held leg.
            if (call == anchorCall) {
                anchorCall = null;
                promoteConferenceParent();
                if (anchorCall == null) anchorCall = firstActiveOrHolding();
            }
            if (call == dialingCall) {
                cancelRingTimeout();
                dialingCall = null;
                addMissed(num(call));                       // failed to connect -> offer retry
                setState(State.DIALING, num(call) + " did not connect. Skipping…");
                scheduleDialAfterStable(context);          // wait for this drop, then next
            }
            if (call == legBeingMerged) {
                // Leg dropped before the merge completed. If no conference is
                // left, kick off the next dial immediately; otherwise the leg
                // is folding into the conference and the pending settle check
                // dials next.
                boolean anyConferenceLeft = false;
                // A remaining conference parent means the drop may be the leg moving into the
                // conference. In that case the pending settle check or merge retry chains the next
                // dial, so dialNext is not called here.
                for (Call c : calls) if (!c.getChildren().isEmpty()) { anyConferenceLeft = true; break; }
                if (!anyConferenceLeft) {
                    legBeingMerged = null;
                    // This dial replaces the one that a pending settle check would place.
                    if (stableCheckRunnable != null) {
                        handler.removeCallbacks(stableCheckRunnable);
                        stableCheckRunnable = null;
                    }
                    setState(State.MERGING, num(call) + " dropped before merge. Next…");
                    dialNext(context);
                } else {
                    setState(State.MERGING, "Leg folding into conference… (reformation)");
                }
            }
        }
    }

    /**
     * Merge the just-connected leg into the anchor's conference.
     * The host is the side that lists the other as conferenceable; if neither
     * does, the active leg hosts. If the legs aren't mergeable yet (some ROMs
     * lag the capability flag behind ACTIVE), retry shortly, up to 6 tries.
     * After a merge request, the next dial waits for the call group to settle.
     */
    private void attemptMerge(Call leg, Context context, int attempt) {
        // A retry for a leg whose drop evaluate() already handled (and dialled next on) stops here.
        if (leg != legBeingMerged) return;
        // If the leg is gone or disconnected, the merge is abandoned and the queue moves on.
        if (!calls.contains(leg) || leg.getState() == Call.STATE_DISCONNECTED) {
            legBeingMerged = null;
            dialNext(context);
            return;
        }
        // Did a conference parent materialise already (maybe via a previous
        // attempt the ROM processed late)? If so we're done.
        if (!leg.getChildren().isEmpty() || leg.getParent() != null) {
            promoteConferenceParent();
            legBeingMerged = null;
            setState(State.MERGING, "Conference formed. Dialling next…");
            dialNext(context);
            return;
        }
        if (anchorCall == null) {
            promoteConferenceParent();
            if (anchorCall == null) anchorCall = firstActiveOrHolding();
        }
        boolean legActive    = leg.getState() == Call.STATE_ACTIVE;
        boolean legCanMerge  = leg.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE);
        boolean anchorCanMrg = anchorCall != null
                && anchorCall.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE);
        boolean canBridge    = legCanMerge || anchorCanMrg;
        List<Call> legListsAnchor = leg.getConferenceableCalls();
        List<Call> anchorListsLeg = anchorCall != null ? anchorCall.getConferenceableCalls() : new ArrayList<>();
        boolean mutuallyMergeable = anchorCall != null && (
                legListsAnchor.contains(anchorCall) || anchorListsLeg.contains(leg));
        boolean anchorUsable = anchorCall != null
                && (anchorCall.getState() == Call.STATE_ACTIVE || anchorCall.getState() == Call.STATE_HOLDING);

        if (legActive && anchorUsable && (mutuallyMergeable || canBridge)) {
            // Pick the host that has the other call in its conferenceable
            // list — that's the call Telecom expects .conference() on. If
            // neither side lists the pair we still try, hosting on the
            // active leg.
            Call host, guest;
            // Host choice order: a leg that lists the anchor, then an anchor that lists the leg,
            // then the active side. The fourth branch is only reachable if legActive were false,
            // which the enclosing check already excludes.
            if (legListsAnchor.contains(anchorCall)) {
                host = leg; guest = anchorCall;          // newly-connected leg knows about anchor
            } else if (anchorListsLeg.contains(leg)) {
                host = anchorCall; guest = leg;          // anchor already lists the new leg
            } else if (leg.getState() == Call.STATE_ACTIVE) {
                host = leg; guest = anchorCall;
            } else {
                host = anchorCall; guest = leg;
            }
            setState(State.MERGING, "Merging " + num(leg) + " (try " + attempt + ")…");
            try { host.conference(guest); }
            catch (Exception e) { Log.w(TAG, "conference() threw: " + e.getMessage()); }
            // Dial the next number once the merge churn has settled.
            scheduleDialAfterStable(context);
            return;
        } else if (attempt < 6) {
            setState(State.MERGING, "Waiting to merge " + num(leg) + " (" + attempt + "/6)…");
            int next = attempt + 1;
            handler.postDelayed(() -> attemptMerge(leg, context, next), 600);
            // Leave legBeingMerged set so any concurrent eval doesn't double-fire.
            return;
        } else {
            // Give up — don't strand dialNext. Surface diagnostic so we can
            // see which precondition flapped persistently (active, can_merge
            // flag, mutual-list membership).
            setState(State.MERGING, "Merge refused for " + num(leg) + " after 6 tries"
                    + " (active=" + legActive
                    + ", newCanMerge=" + legCanMerge
                    + ", anchorCanMerge=" + anchorCanMrg
                    + ", newListsAnchor=" + legListsAnchor.contains(anchorCall)
                    + ", anchorListsNew=" + anchorListsLeg.contains(leg)
                    + "). Skipping.");
        }
        // Only the give-up branch reaches this point. The other branches return after starting a
        // merge or scheduling a retry.
        legBeingMerged = null;
        dialNext(context);
    }

    private void promoteConferenceParent() {
        for (Call c : calls) {
            // The first call with children wins. If no call has children, anchorCall is left
            // unchanged, not cleared.
            if (!c.getChildren().isEmpty()) { anchorCall = c; break; }
        }
    }

    // ---- Helpers ----------------------------------------------------------

    private Call firstActiveOrHolding() {
        for (Call c : calls) {
            int s = c.getState();
            if (s == Call.STATE_ACTIVE || s == Call.STATE_HOLDING) return c;
        }
        return null;
    }

    private void pushCalls() {
        if (uiListener != null) uiListener.onCallsChanged(snapshot());
    }

    private List<Leg> snapshot() {
        List<Leg> out = new ArrayList<>();
        for (Call c : calls) {
            out.add(new Leg(num(c), c.getState(),
                    !c.getChildren().isEmpty(), c.getParent() != null));
        }
        return out;
    }

    private void setState(State s, String msg) {
        this.state = s;
        Log.d(TAG, s + " : " + msg);
        if (uiListener != null) uiListener.onStateChanged(s, msg);
    }

    private Call activeOrAnchor() {
        if (anchorCall != null) return anchorCall;
        Call a = firstActiveOrHolding();
        if (a != null) return a;
        // As a last resort this returns the first call in any state, such as DIALING.
        return calls.isEmpty() ? null : calls.get(0);
    }

    private boolean isChildOf(Call child, Call parent) {
        return parent != null && parent.getChildren().contains(child);
    }

    private static boolean isDefaultDialer(Context context) {
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            return tm != null && context.getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (Exception e) { return false; }
    }

    private String num(Call c) {
        if (c.getDetails() != null && c.getDetails().getHandle() != null) {
            return c.getDetails().getHandle().getSchemeSpecificPart();
        }
        // Without a handle, a call with children shows as "Conference" and any other call shows as
        // "?".
        return c.getChildren().isEmpty() ? "?" : "Conference";
    }

    public static String stateName(int s) {
        switch (s) {
            case Call.STATE_ACTIVE: return "ACTIVE";
            case Call.STATE_DIALING: return "DIALING";
            case Call.STATE_CONNECTING: return "CONNECTING";
            case Call.STATE_RINGING: return "RINGING";
            case Call.STATE_HOLDING: return "HOLDING";
            case Call.STATE_DISCONNECTED: return "DISCONNECTED";
            case Call.STATE_NEW: return "NEW";
            default: return "STATE_" + s;
        }
    }
}
