package com.dralatec.highway.bridge;

import java.util.List;

/**
 * A module's Highway component: it listens to the module's events and sends its meta-data.
 */
public interface IHighwayComponent {
    void registerVersion();
    void setListening(boolean isEnabled);
    void setModelList(List<String> modelList);
    void sendMetaDataThen(Runnable runThenFn);
    void unregister();
}
