package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Base of a FileMaker plug-in. PluginBridge2 creates the plug-in, registers its @FMFunction
 * methods with FileMaker and calls them; an exception thrown by one becomes the last error.
 */
public abstract class NortetixPlugin {
    private PluginBridge2 context;
    private String lastError = "";
    private boolean errorCapture = false;

    public abstract QuadChar getShortId();

    public abstract String getHelpText();

    /**
     * The bridge this plug-in runs in.
     */
    public PluginBridge2 getContext() {
        return context;
    }

    void setContext(PluginBridge2 context) {
        this.context = context;
    }

    /**
     * Where users can ask questions; null when there is no such place.
     */
    public @Nullable String getSupportUrl() {
        return null;
    }

    /**
     * Called when FileMaker unloads the plug-in.
     */
    public void shutdown() throws IOException {
    }

    void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * With error capture on, FileMaker shows no dialog after a failed call.
     */
    boolean isErrorCapture() {
        return errorCapture;
    }

    protected FMText defaultLastError() {
        return new FMText(getContext(), lastError);
    }

    protected void defaultSetErrorCapture(boolean errorCapture) {
        this.errorCapture = errorCapture;
    }

    protected FMType defaultVersion() {
        return new FMText(getContext(), DeploymentInfo.getApplicationInstance().getVersion());
    }
}
