package stubs;

import com.google.gson.JsonObject;

/**
 * Stand-in for the vendor's ble-parse service's decoding: it turns a spot's monitoring data into
 * the named fields. The monitoring data are the advertisement's bytes 5-30 and 33-61, as the app
 * joins them (its Uuid parser); offsets below are those of the advertisement. The fields that
 * the app's parser also reads sit where it reads them: TX id 8-10, location 15-17, active
 * configuration 18-19, charging state 20, policy 24, micro-location 27, spot 28, reset counter
 * 29, technologies 40, TX id prefix 44-46, RX id or calibration data 49-53 (resonance, resistance,
 * K), its selector bit at the top of 55, firmware LSB 57.
 */
final class BleParse {

    static final int LENGTH = 55;

    private static final String[] ERRORS = {"ota-failed", "after-reset", "failed-to-update-configuration",
        "over-vin", "low-vin", "over-temperature", "ac-over-current", "dc-over-current", "scan-error",
        "ping-error", "calibrated", "calibration-error", "security-violation"};
    private static final String[] TECHNOLOGIES = {"qi-bpp", "qi-epp", "airfuel-resonance",
        "airfuel-inductive-class-0", "sfc", "apple-fixed-frequency"};

    private final byte[] monitoring;

    private BleParse(byte[] monitoring) {
        this.monitoring = monitoring;
    }

    static JsonObject parse(byte[] monitoring) {
        BleParse m = new BleParse(monitoring);
        JsonObject out = new JsonObject();
        out.addProperty("company-id", String.format("%04x", m.number(6, 1) << 8 | m.number(5, 1)));
        out.addProperty("message-type", String.valueOf(m.number(7, 1)));
        out.addProperty("source-short-txid", m.hex(8, 3));
        out.addProperty("destination-short-txid", m.hex(11, 3));
        out.addProperty("message-version", String.valueOf(m.number(14, 1)));
        out.addProperty("venue-id", m.hex(15, 3));
        out.addProperty("active-configuration", m.number(18, 2));
        out.addProperty("charging-state", String.valueOf(m.number(20, 1)));
        out.addProperty("charging-time-counter", m.number(21, 2));
        out.addProperty("host-id", m.hex(23, 1));
        int policy = m.number(24, 1);
        JsonObject policyFields = new JsonObject();
        policyFields.addProperty("charging-type", String.valueOf(policy & 0x07));
        policyFields.addProperty("battery-settings", String.valueOf(policy >> 3 & 0x03));
        policyFields.addProperty("timed-charging", String.valueOf(policy >> 5 & 0x03));
        policyFields.addProperty("rfu", policy >> 7);
        out.add("policy", policyFields);
        out.addProperty("session-counter", m.number(25, 2));
        int microLocation = m.number(27, 1);
        JsonObject microLocationFields = new JsonObject();
        microLocationFields.addProperty("show-in-app", (microLocation & 0x80) != 0);
        microLocationFields.addProperty("micro-location-treshold", microLocation >> 5 & 0x03);
        microLocationFields.addProperty("surface-number", microLocation & 0x1F);
        out.add("micro-location-data", microLocationFields);
        out.addProperty("spot-number", m.number(28, 1));
        out.addProperty("reset-counter", m.number(29, 1));
        out.addProperty("last-reset-reason", String.valueOf(m.number(30, 1)));
        out.add("detailed-error-code", m.flags(33, ERRORS));
        out.add("additional-error-information", m.flags(35, ERRORS));
        out.addProperty("product-id", m.hex(37, 2));
        JsonObject fod = new JsonObject();
        fod.addProperty("fod-type", String.valueOf(m.number(39, 1) >> 4));
        fod.addProperty("retry-counter", m.number(39, 1) & 0x0F);
        out.add("fod-type-and-retry-counter", fod);
        out.add("technology-support", m.flags(40, TECHNOLOGIES));
        JsonObject active = new JsonObject();
        active.addProperty("active-technology", String.valueOf(m.number(41, 1) & 0x0F));
        active.addProperty("RFU", m.number(41, 1) >> 4);
        out.add("active-technology", active);
        out.addProperty("temperature", m.number(42, 1));
        out.addProperty("routed-hops", m.number(43, 1));
        out.addProperty("txid-prefix", m.hex(44, 3));
        out.addProperty("measured-power", m.number(47, 2));
        int selector = m.number(55, 1) >> 7;
        JsonObject attributes = new JsonObject();
        attributes.addProperty("pma-rxid-prefix-or-qi-manufacture-code", m.hex(49, 2));
        attributes.addProperty("pma-rxid-postfix-or-qi-device-id", m.hex(51, 3));
        JsonObject rxidOrCalibration = new JsonObject();
        rxidOrCalibration.addProperty("type", selector == 1 ? "calibration" : "rxid");
        rxidOrCalibration.add("attributes", attributes);
        out.add("rxid-or-calibration-data", rxidOrCalibration);
        JsonObject selectorFields = new JsonObject();
        selectorFields.addProperty("selector-bit", String.valueOf(selector));
        selectorFields.addProperty("last-ota-failure-reason", String.valueOf(m.number(55, 1) & 0x7F));
        out.add("rxid-calibration-data-selector-bit-and-last-ota-failure-reason", selectorFields);
        out.addProperty("last-EOP-reason", String.valueOf(m.number(54, 1)));
        out.addProperty("hw-version", String.valueOf(m.number(56, 1)));
        out.addProperty("mcu-fw-lsb", m.number(57, 1));
        out.addProperty("keyed-hash-of-message", m.hex(58, 4));
        return out;
    }

    /** The byte at the advertisement's offset, within the monitoring data (31 and 32 left out). */
    private int at(int offset) {
        return monitoring[offset <= 30 ? offset - 5 : offset - 7] & 0xFF;
    }

    /** Unsigned, high byte first. */
    private int number(int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | at(offset + i);
        }
        return value;
    }

    private String hex(int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02x", at(offset + i)));
        }
        return hex.toString();
    }

    /** The named flags from bit 0 up, high byte first over as many bytes as needed; RFU the rest. */
    private JsonObject flags(int offset, String[] names) {
        int bytes = (names.length + 7) / 8;
        int value = number(offset, bytes);
        JsonObject flags = new JsonObject();
        for (int i = 0; i < names.length; i++) {
            flags.addProperty(names[i], (value >> i & 1) == 1);
        }
        flags.addProperty("RFU", value >> names.length);
        return flags;
    }
}
