/*
 * Holds a list of application records together with an integer code, as plain mutable fields with
 * one getter and one setter each. AppEntity carries the code and the list. Each DataBean carries
 * one record's identifiers, text timestamps, package and display details, version strings, several
 * integer values and a download URL. No method validates, converts or copies anything, so every
 * value comes back exactly as it was put in.
 */
package cc.fenlabex.printbai.data.module;

import java.util.List;

/**
 * <pre>
 *     desc   : 应用实体
 * </pre>
 */

public class AppEntity {

    /**
     * Defaults to 0 until set; nothing here checks it or ties it to whether data holds any
     * records.
     */
    private int code;
    /**
     * Null until set; getData hands back the very list that was stored, so changes made through it
     * are seen by every holder of this object.
     */
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One application record; any String field never set stays null and any int field never set
     * stays 0.
     */
    public static class DataBean {

        private String id;
        /**
         * Times are kept as text with no parsing or format check, so ordering or comparing them is
         * left to the caller.
         */
        private String createTime;
        private String updateTime;
        private String createUser;
        private String updateUser;
        private String appPackage;
        private String appName;
        private String appCode;
        private String appDesc;
        private String appLogo;
        /**
         * Size is text rather than a number, so any unit or formatting inside it is kept exactly
         * as given.
         */
        private String appSize;
        /**
         * These integers are stored raw; no allowed values, constants or range checks are defined
         * for them here.
         */
        private int pubDitch;
        private int shelfStatus;
        private int shelfModel;
        /**
         * The version code is a String, unlike the integer fields, so comparing two versions
         * numerically needs an explicit conversion by the caller.
         */
        private String appVersionCode;
        private String appVersionName;
        private int appStatus;
        private int showFlag;
        private int deployType;
        /**
         * The URL is stored as given; nothing here checks that it is non-null or well formed.
         */
        private String appUrl;
        private int appDownload;

        public String getId() {
            return id;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getCreateUser() {
            return createUser;
        }

        public String getUpdateUser() {
            return updateUser;
        }

        public String getAppPackage() {
            return appPackage;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getAppDesc() {
            return appDesc;
        }

        public String getAppLogo() {
            return appLogo;
        }

        public String getAppSize() {
            return appSize;
        }

        public int getPubDitch() {
            return pubDitch;
        }

        public int getShelfStatus() {
            return shelfStatus;
        }

        public int getShelfModel() {
            return shelfModel;
        }

        public String getAppVersionCode() {
            return appVersionCode;
        }

        public String getAppVersionName() {
            return appVersionName;
        }

        public int getAppStatus() {
            return appStatus;
        }

        public int getShowFlag() {
            return showFlag;
        }

        public int getDeployType() {
            return deployType;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public int getAppDownload() {
            return appDownload;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public void setCreateUser(String createUser) {
            this.createUser = createUser;
        }

        public void setUpdateUser(String updateUser) {
            this.updateUser = updateUser;
        }

        public void setAppPackage(String appPackage) {
            this.appPackage = appPackage;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public void setAppDesc(String appDesc) {
            this.appDesc = appDesc;
        }

        public void setAppLogo(String appLogo) {
            this.appLogo = appLogo;
        }

        public void setAppSize(String appSize) {
            this.appSize = appSize;
        }

        public void setPubDitch(int pubDitch) {
            this.pubDitch = pubDitch;
        }

        public void setShelfStatus(int shelfStatus) {
            this.shelfStatus = shelfStatus;
        }

        public void setShelfModel(int shelfModel) {
            this.shelfModel = shelfModel;
        }

        public void setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
        }

        public void setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
        }

        public void setAppStatus(int appStatus) {
            this.appStatus = appStatus;
        }

        public void setShowFlag(int showFlag) {
            this.showFlag = showFlag;
        }

        public void setDeployType(int deployType) {
            this.deployType = deployType;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public void setAppDownload(int appDownload) {
            this.appDownload = appDownload;
        }
    }
}
