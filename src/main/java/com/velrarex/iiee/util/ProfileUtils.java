package com.velrarex.iiee.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The four profile lookup lists (nationalities, countries, marital statuses, license types), each
 * parsed from the JSON array the portal answers.
 */
public class ProfileUtils {

    private List<Builder.Nationality> mNationalities;
    private List<Builder.Country> mCountries;
    private List<Builder.MaritalStatus> mMaritalStatus;
    private List<Builder.LicenseType> mLicenseTypes;

    private ProfileUtils(Builder builder) {
        mNationalities = builder.mNationalities;
        mCountries = builder.mCountries;
        mMaritalStatus = builder.mMaritalStatus;
        mLicenseTypes = builder.mLicenseTypes;
    }

    public List<Builder.Nationality> getNationalities() {
        return mNationalities;
    }

    public List<Builder.Country> getCountries() {
        return mCountries;
    }

    public List<Builder.MaritalStatus> getMaritalStatus() {
        return mMaritalStatus;
    }

    public List<Builder.LicenseType> getLicenseTypes() {
        return mLicenseTypes;
    }

    public static class Builder {

        private List<Nationality> mNationalities = new ArrayList<>();
        private List<Country> mCountries = new ArrayList<>();
        private List<MaritalStatus> mMaritalStatus = new ArrayList<>();
        private List<LicenseType> mLicenseTypes = new ArrayList<>();

        /**
         * json: [{"id": 1, "name": "Filipino"}, ...]
         */
        public Builder nationalities(String json) throws JSONException {
            JSONArray array = new JSONArray(json);
            mNationalities = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                mNationalities.add(new Nationality(object.getInt("id"), object.getString("name")));
            }

            return this;
        }

        /**
         * json: [{"id": 1, "code": "PH", "name": "Philippines"}, ...]
         */
        public Builder countries(String json) throws JSONException {
            JSONArray array = new JSONArray(json);
            mCountries = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                mCountries.add(new Country(object.getInt("id"), object.getString("code"), object.getString("name")));
            }

            return this;
        }

        /**
         * json: [{"id": 1, "name": "Single"}, ...]
         */
        public Builder maritalStatus(String json) throws JSONException {
            JSONArray array = new JSONArray(json);
            mMaritalStatus = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                mMaritalStatus.add(new MaritalStatus(object.getInt("id"), object.getString("name")));
            }

            return this;
        }

        /**
         * json: [{"id": 1, "name": "None", "membershipTypeId": 1}, ...]
         */
        public Builder licenseTypes(String json) throws JSONException {
            JSONArray array = new JSONArray(json);
            mLicenseTypes = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                mLicenseTypes.add(new LicenseType(object.getInt("id"), object.getString("name"),
                        object.getInt("membershipTypeId")));
            }

            return this;
        }

        public ProfileUtils build() {
            return new ProfileUtils(this);
        }

        public static class Nationality {
            private int mId;
            private String mName;

            Nationality(int id, String name) {
                mId = id;
                mName = name;
            }

            public int getId() {
                return mId;
            }

            public String getName() {
                return mName;
            }
        }

        public static class Country {
            private int mId;
            private String mCode;
            private String mName;

            Country(int id, String code, String name) {
                mId = id;
                mCode = code;
                mName = name;
            }

            public int getId() {
                return mId;
            }

            public String getCode() {
                return mCode;
            }

            public String getName() {
                return mName;
            }
        }

        public static class MaritalStatus {
            private int mId;
            private String mName;

            MaritalStatus(int id, String name) {
                mId = id;
                mName = name;
            }

            public int getId() {
                return mId;
            }

            public String getName() {
                return mName;
            }
        }

        public static class LicenseType {
            private int mId;
            private String mName;
            private int mMembershipTypeId;

            LicenseType(int id, String name, int membershipTypeId) {
                mId = id;
                mName = name;
                mMembershipTypeId = membershipTypeId;
            }

            public int getId() {
                return mId;
            }

            public String getName() {
                return mName;
            }

            public int getMembershipTypeId() {
                return mMembershipTypeId;
            }
        }
    }
}
