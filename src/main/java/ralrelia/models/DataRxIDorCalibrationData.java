/*
 * Gson model of a resource with a type and a nested attributes object that holds two code strings.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads the nested "attributes" object into the inner class.
 */
public class DataRxIDorCalibrationData {
    @SerializedName("type")
    private String type;
    @SerializedName("attributes")
    private Attributes attributes;

    public String getType() {
        return type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public class Attributes {
        /**
         * Gson leaves a field null when its key is missing from the JSON.
         */
        @SerializedName("pma-rxid-prefix-or-qi-manufacture-code")
        private String pmaRxIDprefixOrQImanufactureCode;
        @SerializedName("pma-rxid-postfix-or-qi-device-id")
        private String pmaRxIDpostfixOrQIdeviceID;

        public String getPmaRxIDprefixOrQImanufactureCode() {
            return pmaRxIDprefixOrQImanufactureCode;
        }

        public String getPmaRxIDpostfixOrQIdeviceID() {
            return pmaRxIDpostfixOrQIdeviceID;
        }
    }
}
