/*
 * Gson model for a list of supported app builds. The "data" array becomes SupportVersion entries,
 * each holding a build number, an OS type, an update priority code and that priority's text form,
 * all exposed read-only.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SupportedVersions extends CommonModuleResponse {
    @SerializedName("data")
    private List<SupportVersion> dataList;

    public List<SupportVersion> getDataList() {
        return dataList;
    }

    /**
     * The three numbers are primitive ints, so a key missing from an entry reads as 0.
     * updatePriorityString reads as null in that case.
     */
    public class SupportVersion{
        @SerializedName("buildNumber")
        private int buildNumber;
        @SerializedName("osType")
        private int osType;
        @SerializedName("updatePriority")
        private int    updatePriority;
        @SerializedName("updatePriorityString")
        private String updatePriorityString;

        public int getBuildNumber() {
            return buildNumber;
        }

        public int getOsType() {
            return osType;
        }

        public int getUpdatePriority() {
            return updatePriority;
        }

        public String getUpdatePriorityString() {
            return updatePriorityString;
        }
    }
}
