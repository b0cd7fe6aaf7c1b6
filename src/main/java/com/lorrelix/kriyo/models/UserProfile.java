/*
 * Gson target for the profile JSON that Shared.saveUserProfle stores and getuserProfile parses.
 * Field names must match the JSON keys, and keys the JSON lacks stay null. The setters let a
 * profile be filled in code, and firstname is the only field with a getter.
 */
package com.lorrelix.kriyo.models;

/** The signed-in parent, saved as JSON. */
public class UserProfile {
    /**
     * Same field set as Details.Parents, so the same JSON object maps onto either type.
     */
    private String _id;
    private String firstname;
    private String lastname;
    private String email;
    private String password;
    private String relation;
    private String mobile;
    private String countryCode;
    private String country;
    private String coupon;
    private String colorcode;

    public String getFirstname() {
        return firstname;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setColorcode(String colorcode) {
        this.colorcode = colorcode;
    }
}
