/*
 * Base for components that listen on one event bus and re-post translated copies on the highway
 * bus, tagged with a fixed integration name. setListening and unregister keep bus registration in
 * step with m_registered. sendMetaDataThen lets output from a subclass's buildMetaData be sent
 * before a follow-up action runs. Subclasses add @Subscribe handlers and may override
 * buildMetaData, while m_hasMetaData records whether meta-data is still waiting to be sent.
 */
package com.dralatec.highway.bridge.listeners;

import com.dralatec.BusProvider;
import com.dralatec.highway.bridge.GrowHighwayBridge;
import com.dralatec.highway.bridge.IHighwayComponent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;

import java.util.List;

import org.json.JSONObject;

public abstract class HighwayComponent implements IHighwayComponent {

    /**
     * Set by subclasses when meta-data is pending; cleared once sending succeeds or when
     * buildMetaData yields null.
     */
    protected boolean m_hasMetaData = false;

    protected boolean m_registered = false;

    @Override
    public void unregister() {
        if (m_registered) {
            m_registered = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    protected void postEvent(HighwayIntegrationEvent hwEvent) {
        // The tag is set before posting so receivers can see which integration produced the event.
        hwEvent.setIntegration("dralatec");
        HighwayBusProvider.getInstance().post(hwEvent);
    }

    // Sends pending meta-data first (if any); the callback runs only once sending succeeded.
    @Override
    public void sendMetaDataThen(final Runnable runThenFn) {
        if (m_hasMetaData) {
            JSONObject metaData = buildMetaData();
            if (metaData != null) {
                GrowHighwayBridge.getInstance().sendMetaData(metaData, new GrowHighwayBridge.MetaDataCallback() {
                    @Override
                    public void onSuccess() {
                        m_hasMetaData = false;
                        runThenFn.run();
                    }

                    // On failure the flag stays set and runThenFn is not run.
                    @Override
                    public void onFailure() {
                    }
                });

                return;
            } else {
                m_hasMetaData = false;
            }
        }

        runThenFn.run();
    }

    @Override
    public void setModelList(List<String> modelList) {}

    @Override
    public void setListening(boolean isEnabled) {
        if (!isEnabled) {
            unregister();
        } else if (!m_registered) {
            m_registered = true;
            BusProvider.getInstance().register(this);
        }
    }

    public boolean isEnabled() { return m_hasMetaData; }

    protected JSONObject buildMetaData() { return null; }
}
