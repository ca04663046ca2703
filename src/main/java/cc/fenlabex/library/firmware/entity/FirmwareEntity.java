/*
 * Holds the firmware list, one entry per device model. No field has a setter or constructor
 * argument, so fields are filled only by reflection, as a JSON mapper does. Any field missing from
 * the input stays null.
 */
package cc.fenlabex.library.firmware.entity;

import java.util.List;

/**
 * The firmware list the server answers with: one DataBean per device model.
 */
public class FirmwareEntity {

    /**
     * Null, not empty, when the answer has no data list.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String firmwareName;
        private String firmwareVersionName;
        private String firmwareContent;
        private String totalFirmwareUrl;
        private String firmwareMd5;

        public String getFirmwareName() {
            return firmwareName;
        }

        public String getFirmwareVersionName() {
            return firmwareVersionName;
        }

        public String getFirmwareContent() {
            return firmwareContent;
        }

        public String getTotalFirmwareUrl() {
            return totalFirmwareUrl;
        }

        public String getFirmwareMd5() {
            return firmwareMd5;
        }
    }
}
