package com.ge.dspmicro.agent.installer.impl;

import com.ge.dspmicro.agent.AgentResources;

/**
 * Codes from 0 to 1 mark progress, codes in the twenties mark validation failures, and 51 marks an
 * execution failure.
 */
public enum InstallerStatus {

    
    // installation of package was successful
    SUCCESS(0, "InstallerStatus.successful.install"), 
    
    // package has been delivered
    DELIVERED(1,"InstallerStatus.package.delivered"), 
    
    // Signature file could not be found
    NO_SIGNATURE(21, "InstallerStatus.no.signature"), 
    
    // signature verification failed
    VERIFICATION_FAILED(22, "InstallerStatus.verification.failed"), 
    
    // Extraction of the package could not be completed
    EXTRACTION_FAILED(23, "InstallerStatus.extraction.failed"), 
    
    // invalid package structure
    INVALID_STRUCTURE(24, "InstallerStatus.invalid.structure"), 
    
    // execution of the installation failed
    EXECUTION_FAILED(51, "InstallerStatus.execution.failed");
    
    private static AgentResources _resources = AgentResources.getInstance();
    private int statusCode;
    private String statusMessageKey;
    
    private InstallerStatus (int statusCode, String statusMessageKey) {
        this.statusCode = statusCode;
        this.statusMessageKey = statusMessageKey;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * The message is looked up on each call, so it follows the current resource bundle.
     */
    public String getStatusMessage() {
        return _resources.getString(statusMessageKey);
    }
    
    
}
