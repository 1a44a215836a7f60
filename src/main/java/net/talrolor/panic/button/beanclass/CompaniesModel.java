/*
 * Holds the five values of one company exactly as passed to the constructor. There are no setters,
 * so an instance does not change after it is built, and only three of the five values have
 * getters.
 */
package net.talrolor.panic.button.beanclass;

/**
 * One security company as listed by the server.
 */
public class CompaniesModel {

    private String companyName;
    /**
     * Kept as a String, not as a boolean.
     */
    private String isResponderPartner;
    private String companyImage;
    private String country;
    private String securityNumber;

    public CompaniesModel(String companyName, String isResponderPartner, String companyImage, String country, String securityNumber) {
        this.companyName = companyName;
        this.isResponderPartner = isResponderPartner;
        this.companyImage = companyImage;
        this.country = country;
        this.securityNumber = securityNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getIsResponderPartner() {
        return isResponderPartner;
    }

    public String getCompanyImage() {
        return companyImage;
    }
}
