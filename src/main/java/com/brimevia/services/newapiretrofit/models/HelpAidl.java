/*
 * Declares five private String fields and no methods, so the shown code neither sets nor reads
 * them.
 */
package com.brimevia.services.newapiretrofit.models;

public class HelpAidl {
    private String supportContactNumber;
    private String supportEmail;
    private String faqUrl;
    private String userManualUrl;
    private String tcUrl;
}
