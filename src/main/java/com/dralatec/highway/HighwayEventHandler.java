/*
 * Turns integration events posted on an Otto bus into analytics records. Each @Subscribe handler
 * copies the fields of one event type into a fresh JSONObject and passes it, with a fixed event
 * name and the event's integration string, to HighwayCore.trackEvent through dispatchEvent. A JSON
 * failure is logged and the partly filled object is still sent. Most handlers end in exactly one
 * dispatch: onAdWillDisplay and onVideoStarted only update timers, a repeat click sends nothing,
 * and onAdClosed may send a synthesized video-stop record first. The ad handlers share two start
 * timestamps, which measure how long a timed ad or video was on screen, and two flags that reset
 * on each display. The login and logout handlers also write and remove the profile id in
 * HighwayCore storage.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.highway.events.intg.HAdClickedEvent;
import com.dralatec.highway.events.intg.HAdClosedEvent;
import com.dralatec.highway.events.intg.HAdDisplayedEvent;
import com.dralatec.highway.events.intg.HAdFailedToLoadEvent;
import com.dralatec.highway.events.intg.HAdHiddenEvent;
import com.dralatec.highway.events.intg.HAdLoadedEvent;
import com.dralatec.highway.events.intg.HAdWillDisplayEvent;
import com.dralatec.highway.events.intg.HAppStoreOpenFailedEvent;
import com.dralatec.highway.events.intg.HBaseAdvertisingEvent;
import com.dralatec.highway.events.intg.HBillingNotSupportedEvent;
import com.dralatec.highway.events.intg.HBillingSupportedEvent;
import com.dralatec.highway.events.intg.HCurrencyBalanceChangedEvent;
import com.dralatec.highway.events.intg.HGateClosedEvent;
import com.dralatec.highway.events.intg.HGateOpenedEvent;
import com.dralatec.highway.events.intg.HGetContactsFailedEvent;
import com.dralatec.highway.events.intg.HGetContactsFinishedEvent;
import com.dralatec.highway.events.intg.HGetContactsStartedEvent;
import com.dralatec.highway.events.intg.HIabServiceStartedEvent;
import com.dralatec.highway.events.intg.HIabServiceStoppedEvent;
import com.dralatec.highway.events.intg.HItemPurchaseFinishedEvent;
import com.dralatec.highway.events.intg.HItemPurchaseStartedEvent;
import com.dralatec.highway.events.intg.HLastCompletedInnerWorldChanged;
import com.dralatec.highway.events.intg.HLatestScoreChangedEvent;
import com.dralatec.highway.events.intg.HLevelEndedEvent;
import com.dralatec.highway.events.intg.HLevelStartedEvent;
import com.dralatec.highway.events.intg.HLevelUpInitializedEvent;
import com.dralatec.highway.events.intg.HLoginCancelledEvent;
import com.dralatec.highway.events.intg.HLoginFailedEvent;
import com.dralatec.highway.events.intg.HLoginFinishedEvent;
import com.dralatec.highway.events.intg.HLoginStartedEvent;
import com.dralatec.highway.events.intg.HLogoutFailedEvent;
import com.dralatec.highway.events.intg.HLogoutFinishedEvent;
import com.dralatec.highway.events.intg.HLogoutStartedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshFailedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshFinishedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshStartedEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseCancelledEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseFinishedEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseStartedEvent;
import com.dralatec.highway.events.intg.HMarketRefundEvent;
import com.dralatec.highway.events.intg.HMissionCompletedEvent;
import com.dralatec.highway.events.intg.HMissionCompletionRevokedEvent;
import com.dralatec.highway.events.intg.HProfileInitializedEvent;
import com.dralatec.highway.events.intg.HRestoreTransactionsFinishedEvent;
import com.dralatec.highway.events.intg.HRestoreTransactionsStartedEvent;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.events.intg.HRewardTakenEvent;
import com.dralatec.highway.events.intg.HScoreRecordChangedEvent;
import com.dralatec.highway.events.intg.HSocialActionCancelledEvent;
import com.dralatec.highway.events.intg.HSocialActionFailedEvent;
import com.dralatec.highway.events.intg.HSocialActionFinishedEvent;
import com.dralatec.highway.events.intg.HSocialActionStartedEvent;
import com.dralatec.highway.events.intg.HDralatecStoreInitializedEvent;
import com.dralatec.highway.events.intg.HUnexpectedStoreErrorEvent;
import com.dralatec.highway.events.intg.HUserProfileUpdatedEvent;
import com.dralatec.highway.events.intg.HUserRatingEvent;
import com.dralatec.highway.events.intg.HVideoStartedEvent;
import com.dralatec.highway.events.intg.HVideoStoppedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodBalanceChangedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodEquippedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodUnEquippedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodUpgradedEvent;
import com.dralatec.highway.events.intg.HWorldAssignedRewardEvent;
import com.dralatec.highway.events.intg.HWorldCompletedEvent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class receives the integration events Highway exposes and passes them,
 * with extra info, on to the Highway core.
 */
public class HighwayEventHandler {
    /**
     * Wall-clock millis when the current timed ad began showing. It is set in the constructor and
     * in onAdWillDisplay, and onVideoStopped may shift it back. It is subtracted from the current
     * time to give timeDisplayed for clicks, hides and closes.
     */
    private long displayStartTime;
    /**
     * Start of video playback in millis. onAdWillDisplay sets it equal to displayStartTime and
     * onVideoStarted moves it to the real playback start, so the gap between the two fields is the
     * time the ad was shown before playback began.
     */
    private long videoStartTime;
    /**
     * Set once a video stop has been handled for the current display. onAdWillDisplay clears it
     * for every ad type. onAdClosed reads it to decide whether it must synthesize a stop record
     * itself.
     */
    private boolean videoStopped;
    /**
     * Limits ad_clicked to one record per display. The first click sets it and onAdDisplayed
     * clears it; it starts false from the constructor.
     */
    private boolean adClicked;

    /**
     * Short form for events that carry no display duration, such as ad_displayed and ad_loaded. It
     * passes false, so timeDisplayed is never added.
     */
    private void sendAdEvent(HBaseAdvertisingEvent adEvent, String event) {
        sendAdEvent(adEvent, event, false);
    }

    /**
     * Builds the common ad payload of type and location, adds timeDisplayed only when the caller
     * asks and the type is timed, then dispatches. Example: with displayStartTime 10000, a close
     * at 13500 sends timeDisplayed 3500. A banner or native close sends no duration at all.
     */
    private void sendAdEvent(HBaseAdvertisingEvent adEvent, String event, boolean calcDisplayTime) {
        JSONObject info = new JSONObject();
        try {
            info.put("adType", adEvent.getAdType());
            info.put("location", adEvent.getLocation());
            if (calcDisplayTime && isTimedAdType(Advertising.AdType.fromInt(adEvent.getAdType()))) {
                // Measured from the last display start, which onVideoStopped may have moved back.
                // The value can therefore be larger than the wall time since onAdWillDisplay
                // actually ran.
                info.put("timeDisplayed", System.currentTimeMillis() - displayStartTime);
            }
        } catch (JSONException e) {
            // On failure the object keeps only the keys added before the throw. It is still
            // dispatched below, so a record is sent even with partial data.
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: " + event);
        }

        dispatchEvent(event, info, adEvent);
    }

    /**
     * Reads the integration string off the event, so every record is tagged with the integration
     * that raised it. The handlers use this overload.
     */
    private void dispatchEvent(String event, JSONObject info, HighwayIntegrationEvent iEvent) {
        dispatchEvent(event, info, iEvent.getIntegration());
    }

    /**
     * Single exit to HighwayCore. Every record built in this class reaches trackEvent through this
     * call, with the event name, the payload and the integration tag.
     */
    private void dispatchEvent(String event, JSONObject info, String integration) {
        HighwayCore.getInstance().trackEvent(event, info, integration);
    }

    /**
     * Timed means any type other than banner and native. Only timed ads restart the display clock
     * in onAdWillDisplay and report a duration when clicked, hidden or closed.
     */
    private boolean isTimedAdType(Advertising.AdType type) {
        return type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE;
    }

    /**
     * Both plain and rewarded video count as video. This decides whether onAdClosed must send a
     * stop record that the integration did not report.
     */
    private boolean isVideoAdType(Advertising.AdType type) {
        return type == Advertising.AdType.VIDEO || type == Advertising.AdType.REWARDED_VIDEO;
    }

    /**
     * Both clocks start at construction, so a duration computed before any onAdWillDisplay is
     * measured from the moment the handler was created.
     */
    public HighwayEventHandler() {
        displayStartTime = System.currentTimeMillis();
        videoStartTime = System.currentTimeMillis();
        videoStopped = false;
        adClicked = false;
    }

    /**
     * Otto calls this for each posted HAdClickedEvent once the handler is registered on a bus.
     * Only the first click after a display is tracked; later clicks are dropped until
     * onAdDisplayed clears the flag. For timed types the record carries the time since the display
     * started.
     */
    @Subscribe
    public void onAdClicked(HAdClickedEvent adEvent) {
        if (!adClicked) {
            adClicked = true;
            sendAdEvent(adEvent, "ad_clicked", true);
        }
    }

    /**
     * Closing a video ad whose playback end was never reported first routes a synthesized stop
     * through onVideoStopped. As a result, ad_video_stopped is always sent before ad_closed for
     * video ads.
     */
    @Subscribe
    public void onAdClosed(HAdClosedEvent adEvent) {
        if (isVideoAdType(Advertising.AdType.fromInt(adEvent.getAdType()))
                && !videoStopped) {
            // if the integration did not trigger a "video stopped" event
            onVideoStopped(new HVideoStoppedEvent(adEvent.getAdType(), adEvent.getLocation(), false, "", 0.0));
        }
        // The close duration is taken after any clock adjustment made by the synthesized stop, so
        // this call must stay after the block above.
        sendAdEvent(adEvent, "ad_closed", true);
    }

    /**
     * Clears the click flag so the first click of this display is tracked. The display clock is
     * reset in onAdWillDisplay, not here, so no duration is sent with this record.
     */
    @Subscribe
    public void onAdDisplayed(HAdDisplayedEvent adEvent) {
        adClicked = false;
        sendAdEvent(adEvent, "ad_displayed");
    }

    /**
     * Adds the error kind, code and message to the type and location, and sends them without any
     * duration. Failed loads do not touch the timers or flags.
     */
    @Subscribe
    public void onAdFailedToLoad(HAdFailedToLoadEvent adEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("adType", adEvent.getAdType());
            info.put("location", adEvent.getLocation());
            info.put("adError", adEvent.getAdError());
            info.put("errorCode", adEvent.getErrorCode());
            info.put("message", adEvent.getMessage());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: ad_loaded");
        }

        dispatchEvent("ad_failed_to_load", info, adEvent);
    }

    /**
     * Hiding reports the time since display start in the same way as a close. It does not check or
     * set the video flag, so a later close of a video ad may still synthesize a stop.
     */
    @Subscribe
    public void onAdHidden(HAdHiddenEvent adEvent) {
        sendAdEvent(adEvent, "ad_hidden", true);
    }

    /**
     * Load events carry only the type and location. Loading does not start any clock, because the
     * display clock starts in onAdWillDisplay.
     */
    @Subscribe
    public void onAdLoaded(HAdLoadedEvent adEvent) {
        sendAdEvent(adEvent, "ad_loaded");
    }

    /**
     * Dispatches nothing and only arms the state for the next display. The stop flag is cleared
     * for every type, but the clocks restart only for timed types. A banner shown between a
     * video's start and its close therefore leaves that video's clocks intact.
     */
    @Subscribe
    public void onAdWillDisplay(HAdWillDisplayEvent adEvent) {
        videoStopped = false;
        if (isTimedAdType(Advertising.AdType.fromInt(adEvent.getAdType()))) {
            displayStartTime = System.currentTimeMillis();
            // Both clocks start together. onVideoStarted later moves videoStartTime forward if
            // playback begins after the ad appears.
            videoStartTime = displayStartTime;
        }
    }

    /**
     * Reports a failed attempt to open the app store from an ad. It sends the location and error
     * details but no ad type, so it bypasses sendAdEvent.
     */
    @Subscribe
    public void onAppStoreOpenFailed(HAppStoreOpenFailedEvent adEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("location", adEvent.getLocation());
            info.put("errorCode", adEvent.getErrorCode());
            info.put("message", adEvent.getMessage());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: ad_app_store_open_failed");
        }

        dispatchEvent("ad_app_store_open_failed", info, adEvent);
    }

    /**
     * Billing support status events carry no fields, so an empty object is sent with only the
     * event name and integration.
     */
    @Subscribe
    public void onBillingNotSupportedEvent(HBillingNotSupportedEvent storeEvent) {
        dispatchEvent("st_billing_not_supported", new JSONObject(), storeEvent);
    }

    @Subscribe
    public void onBillingSupportedEvent(HBillingSupportedEvent storeEvent) {
        // The supported case mirrors the unsupported one and also sends an empty payload.
        dispatchEvent("st_billing_supported", new JSONObject(), storeEvent);
    }

    /**
     * Reports a currency balance change with the currency item id, the balance after the change
     * and the amount that was added.
     */
    @Subscribe
    public void onCurrencyBalanceChangedEvent(HCurrencyBalanceChangedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getCurrencyItemId());
            info.put("balance", storeEvent.getBalance());
            info.put("amountAdded", storeEvent.getAmountAdded());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_c_balance_changed");
        }

        dispatchEvent("st_c_balance_changed", info, storeEvent);
    }

    /**
     * Gate events send only the gate id, under the key id.
     */
    @Subscribe
    public void onGateClosedEvent(HGateClosedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getGateId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_gate_opened");
        }

        dispatchEvent("lu_gate_closed", info, levelupEvent);
    }

    /**
     * Same single-field payload as the gate-closed record, under its own event name.
     */
    @Subscribe
    public void onGateOpenedEvent(HGateOpenedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getGateId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_gate_opened");
        }

        dispatchEvent("lu_gate_opened", info, levelupEvent);
    }

    /**
     * Contacts events send only the provider, as the raw int code the event returns, not as the
     * enum name.
     */
    @Subscribe
    public void onGetContactsFailedEvent(HGetContactsFailedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_get_contacts_failed");
        }

        dispatchEvent("pr_get_contacts_failed", info, profileEvent);
    }

    /**
     * Finished contacts fetches report the provider only; the contacts themselves are not added to
     * the payload.
     */
    @Subscribe
    public void onGetContactsFinishedEvent(HGetContactsFinishedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_get_contacts_finished");
        }

        dispatchEvent("pr_get_contacts_finished", info, profileEvent);
    }

    /**
     * The start of a contacts fetch sends the provider code only, like the other two contacts
     * records.
     */
    @Subscribe
    public void onGetContactsStartedEvent(HGetContactsStartedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_get_contacts_started");
        }

        dispatchEvent("pr_get_contacts_started", info, profileEvent);
    }

    /**
     * IAB service lifecycle events carry no fields, so an empty object is sent.
     */
    @Subscribe
    public void onIabServiceStartedEvent(HIabServiceStartedEvent storeEvent) {
        dispatchEvent("st_iab_service_started", new JSONObject(), storeEvent);
    }

    @Subscribe
    public void onIabServiceStoppedEvent(HIabServiceStoppedEvent storeEvent) {
        // The stop record mirrors the start record and also sends an empty payload.
        dispatchEvent("st_iab_service_stopped", new JSONObject(), storeEvent);
    }

    /**
     * The start of a virtual item purchase sends only the item id.
     */
    @Subscribe
    public void onItemPurchaseStartedEvent(HItemPurchaseStartedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getItemId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_item_purchase_start");
        }

        dispatchEvent("st_item_purchase_start", info, storeEvent);
    }

    /**
     * A finished item purchase sends the item id under the event name st_item_purchased.
     */
    @Subscribe
    public void onItemPurchasedEvent(HItemPurchaseFinishedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getItemId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_item_purchased");
        }

        dispatchEvent("st_item_purchased", info, storeEvent);
    }

    /**
     * Sends the world id under id, along with the id of its last completed inner world.
     */
    @Subscribe
    public void onLastCompletedInnerWorldChanged(HLastCompletedInnerWorldChanged levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getWorldId());
            info.put("lastCompletedInnerWorld", levelupEvent.getLastCompletedInnerWorld());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_last_completed_inner_world");
        }

        dispatchEvent("lu_last_completed_inner_world", info, levelupEvent);
    }

    /**
     * Sends the score id under id, together with its latest value.
     */
    @Subscribe
    public void onLatestScoreChangedEvent(HLatestScoreChangedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getScoreId());
            info.put("latestScore", levelupEvent.getLatestScore());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_score_latest_changed");
        }

        dispatchEvent("lu_score_latest_changed", info, levelupEvent);
    }

    /**
     * A finished level sends the completion flag, the play and start counters, this run's duration
     * and the fastest and slowest durations recorded so far.
     */
    @Subscribe
    public void onLevelEndedEvent(HLevelEndedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getLevelId());
            info.put("isCompleted", levelupEvent.isCompleted());
            info.put("timesPlayed", levelupEvent.getTimesPlayed());
            info.put("timesStarted", levelupEvent.getTimesStarted());
            info.put("duration", levelupEvent.getDuration());
            info.put("fastestDuration", levelupEvent.getFastestDuration());
            info.put("slowestDuration", levelupEvent.getSlowestDuration());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_level_ended");
        }

        dispatchEvent("lu_level_ended", info, levelupEvent);
    }

    /**
     * A started level sends the same counters and duration bounds, but no run duration or
     * completion flag, because neither is known yet.
     */
    @Subscribe
    public void onLevelStartedEvent(HLevelStartedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getLevelId());
            info.put("timesPlayed", levelupEvent.getTimesPlayed());
            info.put("timesStarted", levelupEvent.getTimesStarted());
            info.put("fastestDuration", levelupEvent.getFastestDuration());
            info.put("slowestDuration", levelupEvent.getSlowestDuration());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_level_started");
        }

        dispatchEvent("lu_level_started", info, levelupEvent);
    }

    /**
     * Initialization events carry no fields.
     */
    @Subscribe
    public void onLevelUpInitializedEvent(HLevelUpInitializedEvent levelupEvent) {
        dispatchEvent("lu_init", new JSONObject(), levelupEvent);
    }

    /**
     * Login attempts that were cancelled send only the provider code.
     */
    @Subscribe
    public void onLoginCancelledEvent(HLoginCancelledEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_login_cancelled");
        }

        dispatchEvent("pr_login_cancelled", info, profileEvent);
    }

    /**
     * Failed logins send only the provider code; no error details are added.
     */
    @Subscribe
    public void onLoginFailedEvent(HLoginFailedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_login_failed");
        }

        dispatchEvent("pr_login_failed", info, profileEvent);
    }

    /**
     * On a finished login, the profile id is first saved in HighwayCore storage under a key built
     * from the provider's enum name. onLogoutFinishedEvent removes that same key. The write
     * happens before the payload is built, so it happens even if building the payload fails.
     */
    @Subscribe
    public void onLoginFinishedEvent(HLoginFinishedEvent profileEvent) {
        HighwayCore.getInstance().getStorage()
                .put(HighwayCore.getInstance().getDBKeyForProvider(Social.Provider.fromInt(profileEvent.getProvider()).toString()),
                profileEvent.getProfileId());
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
            info.put("profileId", profileEvent.getProfileId());
            // Only the results of three HighwayUtils hash helpers are sent, and the raw address is
            // never put into the payload. With no email, all three keys are omitted.
            String email = profileEvent.getEmail();
            if (email != null) {
                info.put("e1", HighwayUtils.sha1(email));
                info.put("e5", HighwayUtils.md5(email));
                info.put("e256", HighwayUtils.sha256(email));
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_login_finished");
        }

        dispatchEvent("pr_login_finished", info, profileEvent);
    }

    /**
     * Login starts send only the provider code.
     */
    @Subscribe
    public void onLoginStartedEvent(HLoginStartedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_login_started");
        }

        dispatchEvent("pr_login_started", info, profileEvent);
    }

    /**
     * Failed logouts send only the provider code, and unlike a finished logout they leave the
     * stored profile id in place.
     */
    @Subscribe
    public void onLogoutFailedEvent(HLogoutFailedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_logout_failed");
        }

        dispatchEvent("pr_logout_failed", info, profileEvent);
    }

    /**
     * Removes the stored profile id for this provider before tracking, using the same
     * provider-to-key mapping as the login handler. The removal happens even if building the
     * payload fails.
     */
    @Subscribe
    public void onLogoutFinishedEvent(HLogoutFinishedEvent profileEvent) {
        HighwayCore.getInstance().getStorage().remove(HighwayCore.getInstance().getDBKeyForProvider(Social.Provider.fromInt(profileEvent.getProvider()).toString()));
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_logout_finished");
        }

        dispatchEvent("pr_logout_finished", info, profileEvent);
    }

    /**
     * Logout starts send only the provider code.
     */
    @Subscribe
    public void onLogoutStartedEvent(HLogoutStartedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_logout_started");
        }

        dispatchEvent("pr_logout_started", info, profileEvent);
    }

    /**
     * Market refresh events send the billing service name only when the store reports one.
     * Otherwise the payload is empty.
     */
    @Subscribe
    public void onMarketItemsRefreshFailedEvent(HMarketItemsRefreshFailedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            if (storeEvent.getStoreName() != null) {
                info.put("billingService", storeEvent.getStoreName());
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_market_items_refresh_failed");
        }

        dispatchEvent("st_market_items_refresh_failed", info, storeEvent);
    }

    /**
     * Same optional billing service field as the failed refresh; no item data is included.
     */
    @Subscribe
    public void onMarketItemsRefreshFinishedEvent(HMarketItemsRefreshFinishedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            if (storeEvent.getStoreName() != null) {
                info.put("billingService", storeEvent.getStoreName());
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_market_items_refresh_finished");
        }

        dispatchEvent("st_market_items_refresh_finished", info, storeEvent);
    }

    /**
     * The refresh start sends the optional billing service name and nothing else.
     */
    @Subscribe
    public void onMarketItemsRefreshStartedEvent(HMarketItemsRefreshStartedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            if (storeEvent.getStoreName() != null) {
                info.put("billingService", storeEvent.getStoreName());
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_market_items_refresh_started");
        }

        dispatchEvent("st_market_items_refresh_started", info, storeEvent);
    }

    /**
     * A cancelled market purchase sends the billing service when it is known, plus the item id,
     * which is always included.
     */
    @Subscribe
    public void onMarketPurchaseCancelledEvent(HMarketPurchaseCancelledEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            if (storeEvent.getStoreName() != null) {
                info.put("billingService", storeEvent.getStoreName());
            }
            info.put("itemId", storeEvent.getItemId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_market_purchase_cancel");
        }

        dispatchEvent("st_market_purchase_cancel", info, storeEvent);
    }

    /**
     * A completed market purchase adds the store product id, the market price in micros with its
     * currency code, and the default price, next to the optional billing service and the item id.
     */
    @Subscribe
    public void onMarketPurchaseEvent(HMarketPurchaseFinishedEvent storeEvent) {
        JSONObject info = new JSONObject();

        try {
            if (storeEvent.getStoreName() != null) {
                info.put("billingService", storeEvent.getStoreName());
            }
            info.put("itemId", storeEvent.getItemId());
            info.put("productId", storeEvent.getProductId());
            info.put("marketPriceMicros", storeEvent.getMarketPriceMicros());
            info.put("marketCurrencyCode", storeEvent.getMarketCurrencyCode());
            info.put("defaultPrice", storeEvent.getDefaultPrice());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra info for event: st_market_purchase");
        }

        dispatchEvent("st_market_purchase", info, storeEvent);
    }

    /**
     * The fraud-protection flag is read last. If the event class loaded at runtime has no
     * isFraudProtection method, the NoSuchMethodError is caught and logged, and billingService and
     * itemId stay in the payload, which is still dispatched.
     */
    @Subscribe
    public void onMarketPurchaseStartedEvent(HMarketPurchaseStartedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            if (storeEvent.getStoreName() != null) {
                info.put("billingService", storeEvent.getStoreName());
            }
            info.put("itemId", storeEvent.getItemId());

            info.put("fp", storeEvent.isFraudProtection());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_market_purchase_start");
        } catch (NoSuchMethodError error) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", error.getLocalizedMessage() +
                    ". Probably using an old version of DralatecStore.");
        }

        dispatchEvent("st_market_purchase_start", info, storeEvent);
    }

    /**
     * Refunds send only the refunded item id.
     */
    @Subscribe
    public void onMarketRefundEvent(HMarketRefundEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getItemId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_market_refund");
        }

        dispatchEvent("st_market_refund", info, storeEvent);
    }

    /**
     * A completed mission sends its id under id, the completion flag and the running completion
     * count.
     */
    @Subscribe
    public void onMissionCompletedEvent(HMissionCompletedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getMissionId());
            info.put("isCompleted", levelupEvent.isCompleted());
            info.put("timesCompleted", levelupEvent.getTimesCompleted());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_mission_completed");
        }

        dispatchEvent("lu_mission_completed", info, levelupEvent);
    }

    /**
     * Revoked completions send the same three fields as onMissionCompletedEvent, under their own
     * event name.
     */
    @Subscribe
    public void onMissionCompletionRevokedEvent(HMissionCompletionRevokedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getMissionId());
            info.put("isCompleted", levelupEvent.isCompleted());
            info.put("timesCompleted", levelupEvent.getTimesCompleted());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_mission_completion_revoked");
        }

        dispatchEvent("lu_mission_completion_revoked", info, levelupEvent);
    }

    /**
     * Profile initialization carries no fields.
     */
    @Subscribe
    public void onProfileInitializedEvent(HProfileInitializedEvent profileEvent) {
        dispatchEvent("pr_init", new JSONObject(), profileEvent);
    }

    /**
     * A finished transaction restore sends only whether it succeeded.
     */
    @Subscribe
    public void onRestoreTransactionsFinishedEvent(HRestoreTransactionsFinishedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("success", storeEvent.isSuccess());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_restore_transactions_finished");
        }

        dispatchEvent("st_restore_transactions_finished", info, storeEvent);
    }

    /**
     * The start of a restore carries no fields.
     */
    @Subscribe
    public void onRestoreTransactionsStartedEvent(HRestoreTransactionsStartedEvent storeEvent) {
        dispatchEvent("st_restore_transactions_started", new JSONObject(), storeEvent);
    }

    /**
     * Reward records carry the reward id, the last given time and the give count. The sequence
     * index is added only when it is 0 or more: for example, 2 is sent as lastSeqIdxGiven, while
     * -1 leaves the key out.
     */
    @Subscribe
    public void onRewardGivenEvent(HRewardGivenEvent rewardEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("rewardId", rewardEvent.getRewardId());
            info.put("lastGivenTime", rewardEvent.getLastGivenTime());
            info.put("timesGiven", rewardEvent.getTimesGiven());

            int lastSeqIdx = rewardEvent.getLastSeqIdxGiven();
            if (lastSeqIdx > -1) {
                info.put("lastSeqIdxGiven", lastSeqIdx);
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: co_reward_given");
        }

        dispatchEvent("co_reward_given", info, rewardEvent);
    }

    /**
     * Taking a reward back sends the same fields with the same index rule, under the event name
     * co_reward_taken.
     */
    @Subscribe
    public void onRewardTakenEvent(HRewardTakenEvent rewardEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("rewardId", rewardEvent.getRewardId());
            info.put("lastGivenTime", rewardEvent.getLastGivenTime());
            info.put("timesGiven", rewardEvent.getTimesGiven());

            int lastSeqIdx = rewardEvent.getLastSeqIdxGiven();
            if (lastSeqIdx > -1) {
                info.put("lastSeqIdxGiven", lastSeqIdx);
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: co_reward_taken");
        }

        dispatchEvent("co_reward_taken", info, rewardEvent);
    }

    /**
     * Sends the score id under id, together with its new record value.
     */
    @Subscribe
    public void onScoreRecordChangedEvent(HScoreRecordChangedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getScoreId());
            info.put("recordScore", levelupEvent.getRecordScore());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_score_record_changed");
        }

        dispatchEvent("lu_score_record_changed", info, levelupEvent);
    }

    /**
     * Social action events send the provider and the action type, both as the values the event
     * returns.
     */
    @Subscribe
    public void onSocialActionCancelledEvent(HSocialActionCancelledEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
            info.put("actionType", profileEvent.getSocialActionType());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_social_action_cancelled");
        }

        dispatchEvent("pr_social_action_cancelled", info, profileEvent);
    }

    /**
     * Failed social actions send the same two fields; no error details are added.
     */
    @Subscribe
    public void onSocialActionFailedEvent(HSocialActionFailedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
            info.put("actionType", profileEvent.getSocialActionType());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_social_action_failed");
        }

        dispatchEvent("pr_social_action_failed", info, profileEvent);
    }

    /**
     * Finished social actions send the provider and action type only.
     */
    @Subscribe
    public void onSocialActionFinishedEvent(HSocialActionFinishedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
            info.put("actionType", profileEvent.getSocialActionType());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_social_action_finished");
        }

        dispatchEvent("pr_social_action_finished", info, profileEvent);
    }

    /**
     * Social action starts send the provider and action type only.
     */
    @Subscribe
    public void onSocialActionStartedEvent(HSocialActionStartedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
            info.put("actionType", profileEvent.getSocialActionType());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_social_action_started");
        }

        dispatchEvent("pr_social_action_started", info, profileEvent);
    }

    /**
     * Store initialization carries no fields.
     */
    @Subscribe
    public void onDralatecStoreInitializedEvent(HDralatecStoreInitializedEvent storeEvent) {
        dispatchEvent("st_init", new JSONObject(), storeEvent);
    }

    /**
     * Sends the store's error code as the only field of the payload.
     */
    @Subscribe
    public void onUnexpectedStoreErrorEvent(HUnexpectedStoreErrorEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("message", storeEvent.getErrorCode());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_unexpected_err");
        }

        dispatchEvent("st_unexpected_err", info, storeEvent);
    }

    /**
     * Profile updates send the provider code and the profile id, but nothing is written to storage
     * here.
     */
    @Subscribe
    public void onUserProfileUpdatedEvent(HUserProfileUpdatedEvent profileEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("provider", profileEvent.getProvider());
            info.put("profileId", profileEvent.getProfileId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: pr_user_profile_updated");
        }

        dispatchEvent("pr_user_profile_updated", info, profileEvent);
    }

    /**
     * User rating events carry no fields.
     */
    @Subscribe
    public void onUserRatingEvent(HUserRatingEvent profileEvent) {
        dispatchEvent("pr_user_rating", new JSONObject(), profileEvent);
    }

    /**
     * Marks the actual start of playback and sends nothing. Without this event, videoStartTime
     * stays at the display start set in onAdWillDisplay.
     */
    @Subscribe
    public void onVideoStarted(HVideoStartedEvent adEvent) {
        videoStartTime = System.currentTimeMillis();
    }

    /**
     * Tracks the end of a video and picks the duration by case. A reported 0 is replaced by the
     * time since videoStartTime. A reported value larger than that elapsed time is kept, and both
     * clocks are moved back to match. Otherwise the reported value is used as it is.
     */
    @Subscribe
    public void onVideoStopped(HVideoStoppedEvent adEvent) {
        // Set first, so a later onAdClosed for the same display does not synthesize a second stop.
        videoStopped = true;
        JSONObject info = new JSONObject();
        long timeDisplayed = adEvent.getTimeDisplayed();
        if (timeDisplayed == 0) {
            timeDisplayed = System.currentTimeMillis() - videoStartTime;
        } else if (timeDisplayed > (System.currentTimeMillis() - videoStartTime)) {
            long fixDisplayTime = videoStartTime - displayStartTime;
            videoStartTime = System.currentTimeMillis() - timeDisplayed;
            displayStartTime = videoStartTime - fixDisplayTime;
        }
        try {
            info.put("adType", adEvent.getAdType());
            info.put("location", adEvent.getLocation());
            info.put("timeDisplayed", timeDisplayed);
            info.put("completed", adEvent.isCompleted());
            // Reward fields are sent only for a completed video with a positive amount. An
            // incomplete stop, or one with a zero reward, omits both keys.
            if (adEvent.isCompleted() && adEvent.getRewardAmount() > 0) {
                info.put("rewardType", adEvent.getRewardType());
                info.put("rewardAmount", adEvent.getRewardAmount());
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: ad_video_stopped");
        }

        dispatchEvent("ad_video_stopped", info, adEvent);
    }

    /**
     * Sends a virtual good balance change with the good's id, its balance after the change and the
     * amount added.
     */
    @Subscribe
    public void onVirtualGoodBalanceChangedEvent(HVirtualGoodBalanceChangedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getGoodItemId());
            info.put("balance", storeEvent.getBalance());
            info.put("amountAdded", storeEvent.getAmountAdded());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_g_balance_changed");
        }

        dispatchEvent("st_g_balance_changed", info, storeEvent);
    }

    /**
     * Equipping sends only the good's item id.
     */
    @Subscribe
    public void onVirtualGoodEquippedEvent(HVirtualGoodEquippedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getGoodItemId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_g_equipped");
        }

        dispatchEvent("st_g_equipped", info, storeEvent);
    }

    /**
     * Unequipping sends only the good's item id.
     */
    @Subscribe
    public void onVirtualGoodUnEquippedEvent(HVirtualGoodUnEquippedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getGoodItemId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_g_unequipped");
        }

        dispatchEvent("st_g_unequipped", info, storeEvent);
    }

    @Subscribe
    public void onVirtualGoodUpgradedEvent(HVirtualGoodUpgradedEvent storeEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("itemId", storeEvent.getGoodItemId());

            String upgradeItemId = storeEvent.getCurrentUpgrade();
            // TextUtils.isEmpty treats null and "" the same way, so a good without an upgrade is
            // sent as the string none and the key is always present.
            info.put("currentUpgradeItemId", TextUtils.isEmpty(upgradeItemId) ? "none" : upgradeItemId);
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: st_g_upgrade");
        }

        dispatchEvent("st_g_upgrade", info, storeEvent);
    }

    /**
     * Unlike the other world records, the world id goes under worldId rather than id, next to the
     * assigned reward id.
     */
    @Subscribe
    public void onWorldAssignedRewardEvent(HWorldAssignedRewardEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("worldId", levelupEvent.getWorldId());
            info.put("rewardId", levelupEvent.getRewardId());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_world_assigned_reward");
        }

        dispatchEvent("lu_world_assigned_reward", info, levelupEvent);
    }

    /**
     * Completed worlds send the world id under id and the completion flag.
     */
    @Subscribe
    public void onWorldCompletedEvent(HWorldCompletedEvent levelupEvent) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", levelupEvent.getWorldId());
            info.put("isCompleted", levelupEvent.isCompleted());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC/HighwayEventHandler", "Couldn't prepare extra " +
                    "info for event: lu_world_completed");
        }

        dispatchEvent("lu_world_completed", info, levelupEvent);
    }
}
