/*
 * Maps a file-list reply that holds a single file. XmlToJson leaves a lone element as an object,
 * so ALLFile is one object here, while VideoListInfo covers the array form. Field names match the
 * JSON keys exactly, capitals included.
 */
package com.example.administrator.dazhi_dvr.module.sd.bean;

/**
 * 记录仪文件列表 (one file): {"LIST":{"ALLFile":{"File":{"NAME":..,"SIZE":..,"TIME":..}}}}
 */
public class OneVideoListInfo {

    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {

        private ALLFileBean ALLFile;

        public ALLFileBean getALLFile() {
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
