package com.dralatec.highway.events.intg;

// Base of the events sent to Highway; the integration name goes along with each tracked event.
public abstract class HighwayIntegrationEvent {
    private String integration;

    public String getIntegration() {
        return integration;
    }

    public void setIntegration(String integration) {
        this.integration = integration;
    }
}
