package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

import java.util.List;

public class SupportedVersions extends CommonModuleResponse {
    @c_2("data")
    private List<SupportVersion> dataList;

    public List<SupportVersion> getDataList() {
        return dataList;
    }

    public class SupportVersion{
        @c_2("buildNumber")
        private int buildNumber;
        @c_2("osType")
        private int osType;
        @c_2("updatePriority")
        private int    updatePriority;
        @c_2("updatePriorityString")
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
