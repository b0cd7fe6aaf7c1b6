/*
 * Gson target for one entry of the saved "details" array: Shared.getDetails reads the list, and
 * saveCurentChiled and getCurrentChiled write and read a single entry. Gson fills the private
 * fields by reflection, with no setters. A key the JSON lacks leaves its field null, and unknown
 * keys are ignored.
 */
package com.lorrelix.kriyo.models;

import java.util.List;

/** A child as the server's "details" array describes it; the field names are its keys. */
public class Details {
    private String _id;
    private String schoolid;
    private String schoolname;
    private String schoollogo;
    private String shareDownloadVideo;
    /**
     * Null when the entry has no "parents" key; an empty array gives an empty list.
     */
    private List<Parents> parents;

    public String get_id() {
        return _id;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public String getSchoollogo() {
        return schoollogo;
    }

    public String getShareDownloadVideo() {
        return shareDownloadVideo;
    }

    public List<Parents> getParents() {
        return parents;
    }

    /**
     * One parent of the child, with the same keys as UserProfile; its fields are filled only
     * through Gson, in the same way.
     */
    public static class Parents {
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

        public String get_id() {
            return _id;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public String getRelation() {
            return relation;
        }

        public String getMobile() {
            return mobile;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountry() {
            return country;
        }

        public String getCoupon() {
            return coupon;
        }

        public String getColorcode() {
            return colorcode;
        }
    }
}
