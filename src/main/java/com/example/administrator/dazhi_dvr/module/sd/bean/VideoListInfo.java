/*
 * Maps a file-list reply with two or more files, which XmlToJson turns into an array under
 * ALLFile, kept in the order the camera sent them. A reply with one file has the object form that
 * OneVideoListInfo maps.
 */
package com.example.administrator.dazhi_dvr.module.sd.bean;

import java.util.List;

/**
 * 记录仪文件列表 (several files): {"LIST":{"ALLFile":[{"File":{"NAME":..,"SIZE":..,"TIME":..}},..]}}
 */
public class VideoListInfo {

    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {

        /**
         * Each entry wraps one File, so reading all the files means calling getFile() on every
         * entry in order.
         */
        private List<ALLFileBean> ALLFile;

        public List<ALLFileBean> getALLFile() {
            return ALLFile;
        }

        public static class ALLFileBean {

            private FileBean File;

            public FileBean getFile() {
                return File;
            }

            public static class FileBean {

                private String NAME;
                private int SIZE;   // 字节
                private String TIME;

                public String getNAME() {
                    return NAME;
                }

                public int getSIZE() {
                    return SIZE;
                }

                public String getTIME() {
                    return TIME;
                }
            }
        }
    }
}
