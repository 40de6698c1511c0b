package br.com.raldazo.taxifonedriver.entity;

import java.util.List;

/**
 * The taxi company the app is configured for, with the remote settings needed to reach its
 * dispatch server. Stored as JSON by Preferences.
 */
public class Company {

    private String companyId;
    private String remoteId;
    private String companyName;
    private String installationToken;
    private String password;
    private List<String> middlewareUrlList;
    private String webAppName;
    private String licenseKey;

    /**
     * The remote settings are usable when there is at least one middleware URL, a web-app name
     * and a licence key.
     */
    public boolean isRemotePreferencesValid() {
        return middlewareUrlList != null && !middlewareUrlList.isEmpty()
                && webAppName != null && !webAppName.trim().isEmpty()
                && licenseKey != null && !licenseKey.trim().isEmpty();
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getInstallationToken() {
        return installationToken;
    }

    public void setInstallationToken(String installationToken) {
        this.installationToken = installationToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getMiddlewareUrlList() {
        return middlewareUrlList;
    }

    public void setMiddlewareUrlList(List<String> middlewareUrlList) {
        this.middlewareUrlList = middlewareUrlList;
    }

    public String getWebAppName() {
        return webAppName;
    }

    public void setWebAppName(String webAppName) {
        this.webAppName = webAppName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
